/*
 * Feeds EpgWriter.updateElementOutput programme elements built by hand with programme(), whose
 * children sit in a map keyed by tag. source() supplies the EpgSourceCustom holding the offset and
 * the title, description and removal component lists. updateElementOutput rewrites the element in
 * place, and each test reads back its attributes and children. The first three tests need no
 * running app; the last starts HeadlessRuntime because the new and live tag formats are set on the
 * app's config.
 */
package io.github.mivivia.iptvboss.epg;

import io.github.mivivia.iptvboss.HeadlessRuntime;
import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.enums.EpgComponent;
import io.github.mivivia.iptvboss.utils.Utils;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the XMLTV output rests on: XMLTV times to UTC, the source's offset and its EPG layout. */
class EpgWriterTest {

    /**
     * The source has id 7. Its "fr" argument is the preferred language, which is why the French
     * title wins in the tests below.
     */
    private static EpgSourceCustom source(double offset, List<EpgComponent> title, List<EpgComponent> description,
                                          List<EpgComponent> toRemove) {
        return new EpgSourceCustom(7, "Guide", "http://127.0.0.1/guide.xml", "", new ArrayList<>(title),
                new ArrayList<>(description), new ArrayList<>(toRemove), 1, "", offset, "", "", -1, new ArrayList<>(),
                "fr", false, "", 3, 8, 0, 24, true);
    }

    /**
     * Builds a programme with an English and a French title, a subtitle, a description, one
     * category, a 1999 date and a PG rating.
     */
    private static XMLElement programme(String start, String stop, String category) {
        XMLElement element = new XMLElement();
        element.setQ("programme");
        element.getA().put("start", start);
        element.getA().put("stop", stop);
        element.getA().put("channel", "news.one");
        child(element, "title", "Evening News", "en");
        child(element, "title", "Journal du soir", "fr");
        child(element, "sub-title", "Team A vs Team B", "en");
        child(element, "desc", "Headlines", "en");
        child(element, "category", category, "en");
        child(element, "date", "1999", null);
        // The rating's text sits in a nested value element, not in the rating element itself.
        child(element, "rating", null, null).getS().put("value", new ArrayList<>(List.of(text("value", "PG"))));
        return element;
    }

    private static XMLElement child(XMLElement parent, String tag, String value, String lang) {
        XMLElement child = text(tag, value);
        if (lang != null) {
            child.getA().put("lang", lang);
        }
        // Children are grouped by tag, and a repeated tag is appended to the same list.
        parent.getS().computeIfAbsent(tag, key -> new ArrayList<>()).add(child);
        return child;
    }

    private static XMLElement text(String tag, String value) {
        XMLElement element = new XMLElement();
        element.setQ(tag);
        element.setT(value);
        return element;
    }

    private static String title(XMLElement element) {
        return element.getS().get("title").getFirst().getT();
    }

    @Test
    void xmltvTimesAreTurnedToUtc() {
        // Subtracting +0230 from 12:00 gives 09:30 UTC, and the offset is dropped from the result.
        assertEquals("20240101093000", Utils.getUTCTime("20240101120000 +0230"));
        assertEquals("20240101170000", Utils.getUTCTime("20240101120000 -0500"));
        // A time with no offset is taken as UTC already.
        assertEquals("20240101120000", Utils.getUTCTime("20240101120000"));
        assertEquals("20240101063000", Utils.getUTCTime("20240101120000 +0530"));
        // An unparseable time gives a zero time rather than throwing.
        assertEquals("00000000000000", Utils.getUTCTime("notatime"));
    }

    @Test
    void theSourceOffsetMovesStartAndStopAndLeavesBadTimesAlone() {
        EpgWriter writer = new EpgWriter();
        XMLElement element = programme("20240101120000 +0200", "20240101133000 +0200", "News");
        // 12:00 +0200 is 10:00 UTC; adding 1.5 hours gives 11:30 +0000. The stop, 13:30 +0200,
        // becomes 13:00 +0000.
        writer.updateElementOutput(element, source(1.5, List.of(), List.of(), List.of()));
        assertEquals("20240101113000 +0000", element.getA().get("start"));
        assertEquals("20240101130000 +0000", element.getA().get("stop"));

        XMLElement back = programme("20240101120000 +0000", "bad", "News");
        // Half an hour back from 12:00 gives 11:30, while the unparseable stop is left as it was.
        writer.updateElementOutput(back, source(-0.5, List.of(), List.of(), List.of()));
        assertEquals("20240101113000 +0000", back.getA().get("start"));
        assertEquals("bad", back.getA().get("stop"));

        XMLElement unchanged = programme("20240101120000 +0200", "20240101130000 +0200", "News");
        // A zero offset leaves the time untouched, zone included, with no conversion to UTC.
        writer.updateElementOutput(unchanged, source(0, List.of(), List.of(), List.of()));
        assertEquals("20240101120000 +0200", unchanged.getA().get("start"));
    }

    @Test
    void theEpgLayoutComposesTitleAndDescriptionAndRemovesParts() {
        EpgWriter writer = new EpgWriter();
        // Title layout: title, colon, sports subtitle, movie year. Description layout: non-sports
        // subtitle, pipe, description, hyphen, rating. The rating and date tags are to be removed.
        EpgSourceCustom layout = source(0, List.of(EpgComponent.TITLE, EpgComponent.COLON, EpgComponent.SUBTITLE_SPORTS,
                        EpgComponent.MOVIE_YEAR),
                List.of(EpgComponent.SUBTITLE_NONSPORTS, EpgComponent.PIPE, EpgComponent.DESCRIPTION, EpgComponent.HYPHEN,
                        EpgComponent.RATING),
                List.of(EpgComponent.RATING, EpgComponent.DATE, EpgComponent.TITLE, EpgComponent.DESCRIPTION));

        // Sports: the subtitle joins the title (preferred language), not the description
        XMLElement sports = programme("20240101120000 +0000", "20240101130000 +0000", "Sports");
        writer.updateElementOutput(sports, layout);
        // For a Sports programme the French title, ": " and the subtitle join; the year is left
        // out since it is not a movie.
        assertEquals("Journal du soir: Team A vs Team B", title(sports));
        assertEquals("fr", sports.getS().get("title").getFirst().getA().get("lang"));
        // Only one title element is left after composing.
        assertEquals(1, sports.getS().get("title").size());
        // The non-sports subtitle is empty here, so the pipe after it goes too, leaving "Headlines
        // - PG".
        assertEquals("Headlines - PG", sports.getS().get("desc").getFirst().getT());
        assertFalse(sports.getS().containsKey("rating"));
        assertFalse(sports.getS().containsKey("date"));
        // The rating and date tags are removed, but sub-title stays.
        assertTrue(sports.getS().containsKey("sub-title"));

        // Not sports: the subtitle goes to the description; a movie gets its year
        XMLElement movie = programme("20240101120000 +0000", "20240101130000 +0000", "Movie");
        writer.updateElementOutput(movie, layout);
        // The sports subtitle is empty, so the colon after the title goes too, and the movie year
        // is added as "(1999)".
        assertEquals("Journal du soir (1999)", title(movie));
        // The non-sports subtitle leads the description and is joined by " | ".
        assertEquals("Team A vs Team B | Headlines - PG", movie.getS().get("desc").getFirst().getT());

        // A description layout that yields nothing removes the description
        XMLElement empty = programme("20240101120000 +0000", "20240101130000 +0000", "Sports");
        // Under Sports the only description part is empty, so the desc tag is removed. An empty
        // title layout keeps the first title, "Evening News".
        writer.updateElementOutput(empty, source(0, List.of(), List.of(EpgComponent.SUBTITLE_NONSPORTS), List.of()));
        assertFalse(empty.getS().containsKey("desc"));
        assertEquals("Evening News", title(empty));

        // A bracket closes after its part even when the part that follows is empty (no episode number here)
        XMLElement bracket = programme("20240101120000 +0000", "20240101130000 +0000", "News");
        writer.updateElementOutput(bracket, source(0, List.of(EpgComponent.TITLE, EpgComponent.OPENBRACKET, EpgComponent.SUBTITLE,
                EpgComponent.CLOSEBRACKET, EpgComponent.EPISODE_NUMBER), List.of(), List.of()));
        // The close bracket follows the subtitle even though the episode number after it is empty.
        assertEquals("Journal du soir (Team A vs Team B)", title(bracket));

        // Tags outside the known order each keep their own list
        child(bracket, "country", "US", null);
        child(bracket, "video", "HD", null);
        assertEquals("US", bracket.getS().get("country").getFirst().getT());
        assertEquals(1, bracket.getS().get("video").size());
    }

    @Test
    void theNewTagPartWritesTheNewAndLiveTagFormatsTheUserSet() throws Exception {
        // The tag formats live in the running app's config, so the runtime is started first.
        HeadlessRuntime.start();
        // The New Tags dialog's New Tag Format and Live Tag Format
        IPTVBoss.getConfig().setNewTag("NEWFMT");
        IPTVBoss.getConfig().setLiveTag("LIVEFMT");
        EpgWriter writer = new EpgWriter();
        EpgSourceCustom layout = source(0, List.of(EpgComponent.TITLE, EpgComponent.NEW_TAG), List.of(), List.of());
        XMLElement fresh = programme("20240101120000 +0000", "20240101130000 +0000", "News");
        // setN marks the programme as new; the NEW_TAG part then appends the new format after a
        // space.
        fresh.setN(true);
        writer.updateElementOutput(fresh, layout);
        assertEquals("Journal du soir NEWFMT", title(fresh));
        XMLElement live = programme("20240101120000 +0000", "20240101130000 +0000", "News");
        // setL marks it as live, which makes the same NEW_TAG part append the live format instead.
        live.setL(true);
        writer.updateElementOutput(live, layout);
        assertEquals("Journal du soir LIVEFMT", title(live));
    }
}
