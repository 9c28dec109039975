/*
 * Describes an EPG source whose download link comes from the application's provided sources rather
 * than from a stored URL. Both constructors fill the inherited fields, replace blank colours with
 * defaults, turn a days-to-keep of zero into -1 and, when order is -1, place the source after
 * those the EPG manager already holds. getUrl builds the link at call time from the display name
 * and the configured tokens, so the display name must match a provided-source key.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.epg.enums.EpgSections;

import java.util.ArrayList;
import java.util.HashMap;

public class EpgSourceBoss extends EpgSource {

    /**
     * Builds a source from separate title, description and removal component lists, which are put
     * into the inherited epgLayout map. Unlike the map-based constructor, it also sets the
     * previous hours to keep and the catch-up flag.
     */
    public EpgSourceBoss(int id, String name, String lastSync, ArrayList<EpgComponent> title, ArrayList<EpgComponent> desciption,
                         ArrayList<EpgComponent> toRemove, int order, String lastOutput, double offset, String color, String colorDark, int daysToKeep,
                         ArrayList<String> langs, String preferredLang, boolean useLogoTemplate, String templateLocation,
                         int previousHoursToKeep, boolean keepCatchupData) {
        super();
        this.displayName = name;
        this.sourceid = id;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.offset = offset;
        this.color = color;
        this.colorDark = colorDark;

        // A null or empty colour falls back to a fixed blue and a null or empty dark colour to
        // cyan, so both colours are non-empty after construction.
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.daysToKeep = daysToKeep;
        // Only zero is rewritten: 0 becomes -1, while 7 or a negative value is kept as given.
        if (daysToKeep == 0) {
            this.daysToKeep = -1;
        }
        epgLayout.put(EpgSections.TITLE, title);
        epgLayout.put(EpgSections.DESCRIPTION, desciption);
        epgLayout.put(EpgSections.TO_REMOVE, toRemove);

        // -1 means no position was given, so the source takes the next index, for example 3 when
        // the manager already holds three sources. This reads the EPG manager, which must be
        // available when such a source is built.
        if (order != -1) {
            this.order = order;
        } else {
            this.order = IPTVBoss.getEpgManger().getEpgSources().size();
        }

        // Every source of this kind is included in search and sorted by EPG id, whatever arguments
        // are passed.
        this.includeInSearch = true;
        this.sortByEpgid = true;
        this.langs = langs;
        this.preferredLang = preferredLang;
        if (!(this.displayName.equals(name))) {
            IPTVBoss.getDatabase().updateEpgSource(this);
        }    
        this.useLogoTemplate = useLogoTemplate;
        this.templateLocation = templateLocation;
        this.previousHoursToKeep = previousHoursToKeep;
        this.keepCatchupData = keepCatchupData;
    }

    /**
     * Maps a long provided-source title to a short label: "USA Networks and Sports" becomes "USA",
     * and "Greek Networks and Sports" becomes "Greece". Matching is exact and case-sensitive. Any
     * other name is returned unchanged, and a null name throws a NullPointerException from the
     * string switch.
     */
    private String updateName(String name) {
        switch (name) {
            case "USA Networks and Sports":
                name = "USA";
                break;
            case "CAN Networks and Sports":
                name = "CANADA";
                break;
            case "UK Networks and Sports":
                name = "UK";
                break;
            case "USA Regional Locals ALL":
                name = "USA LOCALS";
                break;
            case "Canal Plus Afrique":
                name = "Afrique";
                break;
            case "Albania Networks and Sports":
                name = "Albania";
                break;
            case "Argentina Networks and Sports":
                name = "Argentina";
                break;
            case "Australia Networks and Sports":
                name = "Australia";
                break;
            case "Austria Networks and Sports":
                name = "Austria";
                break;
            case "beIN MENA Networks and Sports":
                name = "beIN MENA";
                break;
            case "Belgium Networks and Sports":
                name = "Belgium";
                break;
            case "Bolivia Networks and Sports":
                name = "Bolivia";
                break;
            case "Bosnia Networks and Sports":
                name = "Bosnia";
                break;
            case "Brazil Networks and Sports":
                name = "Brazil";
                break;
            case "Caribbean Networks and Sports":
                name = "Caribbean";
                break;
            case "Chile Networks and Sports":
                name = "Chile";
                break;
            case "Columbia Networks and Sports":
                name = "Columbia";
                break;
            case "Costa Rica Networks and Sports":
                name = "Costa Rica";
                break;
            case "Croatia Networks and Sports":
                name = "Croatia";
                break;
            case "Curacao Networks and Sports":
                name = "Curacao";
                break;
            case "Denmark Networks and Sports":
                name = "Denmark";
                break;
            case "Domincan Republic Networks and Sports":
                name = "Dominican Republic";
                break;
            case "Ecuador Networks and Sports":
                name = "Ecuador";
                break;
            case "Egypt Networks and Sports":
                name = "Egypt";
                break;
            case "El Salvador Networks and Sports":
                name = "El Salvador";
                break;
            case "Finland Networks and Sports":
                name = "Finland";
                break;
            case "France Networks and Sports":
                name = "France";
                break;
            case "Germany Networks and Sports":
                name = "Germany";
                break;
            case "Greek Networks and Sports":
                name = "Greece";
                break;
            case "Guatemala Networks and Sports":
                name = "Guatemala";
                break;
            case "Honduras Networks and Sports":
                name = "Honduras";
                break;
            case "Hong Kong Networks and Sports":
                name = "Hong Kong";
                break;
            case "Hungary Networks and Sports":
                name = "Hungary";
                break;
            case "India Networks and Sports":
                name = "India";
                break;
            case "Indonesia Networks and Sports":
                name = "Indonesia";
                break;
            case "Israel Networks and Sports":
                name = "Israel";
                break;
            case "Italy Networks and Sports":
                name = "Italy";
                break;
            case "Lebanon Networks and Sports":
                name = "Lebanon";
                break;
            case "Lithuania Networks and Sports":
                name = "Lithuania";
                break;
            case "Malaysia Networks and Sports":
                name = "Malaysia";
                break;
            case "Mexico Networks and Sports":
                name = "Mexico";
                break;
            case "Nicaragua Networks and Sports":
                name = "Nicaragua";
                break;
            case "Netherlands Networks and Sports":
                name = "Netherlands";
                break;
            case "New Zealand Networks and Sports":
                name = "New Zealand";
                break;
            case "Norway Networks and Sports":
                name = "Norway";
                break;
            case "Nigeria Networks and Sports":
                name = "Nigeria";
                break;
            case "Panama Networks and Sports":
                name = "Panama";
                break;
            case "Paraguay Networks and Sports":
                name = "Paraguay";
                break;
            case "Peru Networks and Sports":
                name = "Peru";
                break;
            case "Philippines Networks and Sports":
                name = "Philippines";
                break;
            case "Poland Networks and Sports":
                name = "Poland";
                break;
            case "Portugal Networks and Sports":
                name = "Portugal";
                break;
            case "Romania Networks and Sports":
                name = "Romania";
                break;
            case "Russia Networks and Sports":
                name = "Russia";
                break;
            case "Saudi Arabia Networks and Sports":
                name = "Saudi Arabia";
                break;
            case "Serbia Networks and Sports":
                name = "Serbia";
                break;
            case "South Africa Networks":
                name = "South Africa";
                break;
            case "Spain Networks and Sports":
                name = "Spain";
                break;
            case "Sweden Networks and Sports":
                name = "Sweden";
                break;
            case "Turkey Networks and Sports":
                name = "Turkey";
                break;
            case "UAE Networks and Sports":
                name = "UAE";
                break;
            case "Uganda Networks and Sports":
                name = "Uganda";
                break;
            case "Uruguay Networks and Sports":
                name = "Uruguay";
                break;
            case "Vietnam Networks and Sports":
                name = "Vietnam";
                break;
            case "Zimbabwe Networks and Sports":
                name = "Zimbabwe";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Builds a source around an existing layout map and never writes to the database; the previous
     * hours to keep and the catch-up flag are not set here.
     */
    public EpgSourceBoss(int sourceId, String name, String lastSync, HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout,
                      int order, String lastOutput, double offset, String color, String colorDark, int daysToKeep,
                      ArrayList<String> langs, String preferredLang, boolean useLogoTemplate, String templateLocation) {
        super();
        this.displayName = name;
        this.sourceid = sourceId;
        this.url = url;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.offset = offset;
        this.color = color;
        this.colorDark = colorDark;

        // Uses the same colour and days-to-keep defaults as the list-based constructor.
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.daysToKeep = daysToKeep;
        if (daysToKeep == 0) {
            this.daysToKeep = -1;
        }
        // The caller's map becomes the layout itself, so later changes through either reference
        // affect both.
        this.epgLayout = epgLayout;

        // Uses the same rule as the other constructor: -1 appends after the sources already held
        // by the manager.
        if (order != -1) {
            this.order = order;
        } else {
            this.order = IPTVBoss.getEpgManger().getEpgSources().size();
        }

        this.includeInSearch = true;
        this.sortByEpgid = true;
        this.langs = langs;
        this.preferredLang = preferredLang;
        this.useLogoTemplate = useLogoTemplate;
        this.templateLocation = templateLocation;
    }

    /**
     * Builds the link on every call. The provided source registered under this display name
     * supplies a template, and each "{token}" in it is replaced with the config's validation token
     * and each "{license}" with its token. For example, a template ending in
     * "?t={token}&l={license}" gets both values filled in. The registered entry must be a
     * BossEPGSource, or the cast fails.
     */
    @Override
    public String getUrl() {
        return ((BossEPGSource) IPTVBoss.getEpgManger().getProvidedSources().get(getDisplayName())).link().replace("{token}", IPTVBoss.getConfig().getValidationToken()).replace("{license}", IPTVBoss.getConfig().getToken());
    }
}
