/*
 * Lists the program-data fields and the separator tokens (line break, pipe, hyphen, punctuation,
 * brackets) that can be named as EPG components.
 */
package io.github.mivivia.iptvboss.epg.enums;

import java.io.Serializable;

public enum EpgComponent implements Serializable {
   TITLE,
   SUBTITLE,
   SUBTITLE_SPORTS,
   MOVIE_YEAR,
   SUBTITLE_NONSPORTS,
   DESCRIPTION,
   CREDITS,
   DATE,
   EPISODE_NUMBER,
   PREVIOUSLY_SHOWN,
   RATING,
   CATEGORY,
   AUDIO,
   LENGTH,
   VIDEO,
   ICON,
   LANGUAGE,
   SUBTITLES_TYPE,
   NEW_TAG,
   NEXT_LINE,
   PIPE,
   HYPHEN,
   COMMA,
   COLON,
   SEMICOLON,
   OPENBRACKET,
   CLOSEBRACKET
}
