/*
 * Tests two programme stores. EPGDatabase is filled by SAX-parsing an XMLTV guide and then queried
 * by channel and start time. ProgrammesDatabase holds Programme rows and answers a short EPG query
 * that is limited to a number of upcoming programmes. The main folder is pointed at a temporary
 * directory before any store opens.
 */
package io.github.mivivia.iptvboss.database;

import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.epg.XMLElement;
import io.github.mivivia.iptvboss.epg.SAXHandlers.EpgElementParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.xml.parsers.SAXParserFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EpgStoresTest {

    private static Path home;

    @BeforeAll
    static void mainFolder() throws Exception {
        home = Files.createTempDirectory("iptvboss-epg-stores");
        // Set before any store opens, so the programmes store is created under this folder.
        System.setProperty("iptvboss.home", home.toString());
    }

    @Test
    void parsedGuideIsStoredPerChannelInUtcStartOrder() throws Exception {
        String guide = """
                <tv>
                  <channel id="news"><display-name>News One</display-name><display-name>N1</display-name><icon src="http://logo/n1.png"/></channel>
                  <programme start="20261211080000 -0200" stop="20261211090000 -0200" channel="news">
                    <desc lang="en">Weather</desc><title lang="en">Ten</title><title lang="fr">Dix</title></programme>
                  <programme start="20261211090000 +0000" stop="20261211100000 +0000" channel="news"><title lang="en">Nine</title></programme>
                  <programme start="20261211080000 +0000" stop="20261211090000 +0000" channel="sport"><title lang="de">Match</title></programme>
                </tv>""";
        // Try-with-resources closes the store after the assertions.
        try (EPGDatabase database = EPGDatabase.openWithRecovery("STORESTEST", "test", false)) {
            // As EpgParser fills an EPG source's store.
            database.createProgramsTable();
            database.createEpgChannelsTable();
            database.createEpgLangsTable();
            SAXParserFactory.newInstance().newSAXParser().parse(
                    new ByteArrayInputStream(guide.getBytes(StandardCharsets.UTF_8)), new EpgElementParser(database));

            // A start of 0 returns every programme of the channel in UTC start order. Ten starts
            // at 08:00 -0200, which is 10:00 UTC, after Nine at 09:00 UTC, so Nine comes first.
            ArrayList<XMLElement> news = database.getPrograms("news", 0);
            assertEquals(List.of("Nine", "Ten"), news.stream().map(p -> p.getS().get("title").getFirst().getT()).toList());
            XMLElement ten = news.get(1);
            // The children are keyed title before desc, in XMLTV element order, even though the
            // input lists desc first.
            assertEquals(List.of("title", "desc"), List.copyOf(ten.getS().keySet()), "XMLTV child order is kept");
            // The second title is kept with its own lang attribute.
            assertEquals("fr", ten.getS().get("title").get(1).getA().get("lang"));
            // At 09:30 UTC only Ten, which starts at 10:00 UTC, is returned; Nine started at 09:00
            // and is dropped even though it runs until 10:00.
            long halfPastNineUtc = Instant.parse("2026-12-11T09:30:00Z").getEpochSecond();
            assertEquals(List.of("20261211080000 -0200"),
                    database.getPrograms("news", halfPastNineUtc).stream().map(p -> p.getA().get("start")).toList());
            // The distinct languages of all programmes, sorted, including the sport programme
            // whose channel has no channel element.
            assertEquals(List.of("de", "en", "fr"), database.getEpgLanguages());
            // Display names keep their document order.
            assertEquals(List.of("News One", "N1"), database.getChannels().getFirst().getNames());
        }
    }

    @Test
    void shortEpgTakesProgrammesUntilTheLimitOfUpcomingOnes() throws Exception {
        long now = Instant.now().getEpochSecond();
        try (ProgrammesDatabase database = ProgrammesDatabase.openWithRecovery(home.resolve("programmes").toString(), "test", false)) {
            List<Programme> programmes = new ArrayList<>();
            // Programmes starting an hour ago, and in one, two and three hours, each an hour long.
            for (long offset : new long[] {-3_600, 3_600, 7_200, 10_800}) {
                Programme programme = new Programme();
                programme.setChannel_id("out.1");
                programme.setTitle("at " + offset);
                programme.setStart_timestamp(now + offset);
                programme.setStop_timestamp(now + offset + 3_600);
                programmes.add(programme);
            }
            database.addProgrammes(programmes);
            // With a limit of 2, the programme that started an hour ago does not count toward the
            // limit; the next two upcoming ones follow, and the one three hours out is cut off.
            assertEquals(List.of("at -3600", "at 3600", "at 7200"),
                    database.getProgrammes("out.1", 0L, 2).stream().map(Programme::getTitle).toList());
        }
    }
}
