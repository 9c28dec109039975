package io.github.mivivia.iptvboss.epg;

/** An EPG source offered by the Boss server: its name, download link template and source number. */
public record BossEPGSource(String name, String link, int number) {
}
