/*
 * Jackson type token that lets a JSON array be read as a list of BossSport objects.
 */
package io.github.mivivia.iptvboss.epg;

import com.fasterxml.jackson.core.type.TypeReference;

import io.github.mivivia.iptvboss.epg.events.BossSport;

import java.util.List;

class BossSportListTypeReference extends TypeReference<List<BossSport>> {
}
