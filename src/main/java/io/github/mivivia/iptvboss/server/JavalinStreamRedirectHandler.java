/*
 * Turns a player's stream path into a 302 redirect to the upstream stream URL. The path is first
 * screened by segment count and parsed into credentials, an optional type, optional timeshift
 * fields and a stream id. The credentials are then resolved to a layout and user and checked for
 * access. The stream id is decoded into a layout channel, then its upstream channel and source,
 * and the handler picks a URL builder by type. Series requests skip the layout channel and choose
 * a source from the user's last-used source or from the layout's series groups. Each rejection
 * sends a reason code and stops.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.database.XcUserLayoutPasswords;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.layouts.LayoutGroup;
import io.github.mivivia.iptvboss.layouts.LinkedLayoutGroup;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

final class JavalinStreamRedirectHandler {

  /**
   * Each early return after a response has been written ends the request. Later steps rely on the
   * earlier ones: passwords must be ready before resolve, and the login must be non-null before
   * the layout and user lookups.
   */
  void handle(final Context ctx) {
    // Paths that do not split into 4, 5 or 7 pieces get a bare 404 before any logging or parsing.
    if (!isStreamCandidate(ctx.path())) {
      ctx.status(404);
      return;
    }

    XCStreamSupport.logRequest(ctx, true);

    if (XCRequestSupport.rejectIfUpdating(ctx)) {
      return;
    }

    // example request.getRequestURI()
    // /user1/password1/5005    ........... ts, or hls, etc
    // /movie/user1/password1/5005 .......... ts, or hls, etc
    // /series/user1/password1/5005 ........ ts, or hls, etc
    // /timeshift/user1/password1/xx/timestamp/5005  .. ts or hls, etc. for timeshift

    StreamParts streamParts;
    try {
      // A bad percent escape in the username or password makes URLDecoder throw
      // IllegalArgumentException. That exception is caught here and answered as malformed_request.
      streamParts = new StreamParts(ctx.req().getRequestURI().toString());
    } catch (RuntimeException e) {
      XCRequestSupport.sendInvalidRequest(ctx, "malformed_request");
      return;
    }

    IPTVBoss.getXCServer().outputToConsole("StreamRedirectHandler", true);

    final XcUserLayoutPasswords passwords = IPTVBoss.getDatabase().getXcPasswords();
    // While the password store is not ready, clients get 503 with a five-second retry hint rather
    // than a credentials error.
    if (!passwords.ready()) {
      XCStreamSupport.logFailure(ctx, "credentials_unavailable", null);
      ctx.status(503);
      ctx.header("Retry-After", "5");
      return;
    }
    final XcUserLayoutPasswords.Login login =
        passwords.resolve(streamParts.username, streamParts.password);
    if (login == null) {
      XCRequestSupport.sendInvalidRequest(ctx, "invalid_credentials");
      return;
    }

    final Layout layout = IPTVBoss.getDatabase().getLayout(login.layoutId());
    ctx.attribute("xc.authenticatedLayoutId", login.layoutId());
    final User user = IPTVBoss.getDatabase().getUser(login.userNumber());
    // The password is passed again so the authorization check can compare it against the user and
    // layout.
    final boolean valid = XCRequestSupport.isAuthorizedLayoutRequest(
        user, layout, streamParts.password, false);

    // If valid is true then send the request

    if (valid && streamParts.channelId != null) {
      try {
        String id = streamParts.channelId;
        String extension = "";

        // Only the first dot splits the segment, so "123450042.ts" gives id "123450042" and
        // extension ".ts", and "1.b.ts" would give extension ".b.ts".
        if (streamParts.channelId.contains(".")) {
          id = streamParts.channelId.substring(0, streamParts.channelId.indexOf('.'));
          extension = streamParts.channelId.substring(streamParts.channelId.indexOf('.'));
        }
        String channelLayoutId = "";
        if (!streamParts.type.equalsIgnoreCase("series")) {

          // Requiring five or more digits guarantees four digits for the layout part and at least
          // one for the channel part.
          if (!id.matches("[0-9]{5,}")) {
            XCRequestSupport.sendInvalidRequest(ctx, "malformed_stream_id");
            return;
          }

          // get layout id from the last four digits
          channelLayoutId = Integer.toString(Integer.parseInt(id.substring(id.length() - 4)));
          ctx.attribute("xc.channelLayoutId", channelLayoutId);
          // strip layout id
          id = id.substring(0, id.length() - 4);
        }

        String type = streamParts.type;
        String url = "";
        String channelName = "";
        // The raw segment, including any extension, is what gets recorded as the stream id in the
        // playback history.
        String streamID = streamParts.channelId;
        if (streamParts.type.equalsIgnoreCase("series")) {
          // When layout has linked groups from multiple sources, resolve at the STREAM level.
          // Priority: last source used by this user and layout > unique source in the layout > reject.
          final String lastKey = user.getUserNumber() + ":" + layout.getLayoutId();
          Integer sourceId = IPTVBoss.getXCServer().getLastSourceUsedMap().get(lastKey);
          final boolean fallback = sourceId == null;
          if (fallback) {
            Set<Integer> sources = getSeriesProviders(layout);
            // Zero sources and more than one source are both refused, because there is no single
            // source to send the series request to.
            if (sources.size() != 1) {
              XCRequestSupport.sendInvalidRequest(
                  ctx, sources.isEmpty() ? "series_source_unavailable" : "series_source_ambiguous");
              return;
            }
            sourceId = sources.iterator().next();
          }

          if (!XCRequestSupport.hasEnabledCredential(user, sourceId)) {
            XCRequestSupport.sendInvalidRequest(ctx, "upstream_credentials_unavailable");
            return;
          }
          Source source = IPTVBoss.getDatabase().getSource(sourceId);
          if (source == null) {
            XCRequestSupport.sendInvalidRequest(ctx, "source_not_found");
            return;
          }
          // Only a source found by the fallback has to be of type XC. A remembered source is used
          // whatever its type.
          if (fallback && !"XC".equalsIgnoreCase(source.getType())) {
            XCRequestSupport.sendInvalidRequest(ctx, "series_source_unsupported");
            return;
          }
          // The whole channelId is appended unchanged, extension included, because series ids are
          // never split.
          url =
              getStreamBaseUrl(user, source) + "series/"
                  + IPTVBoss.getXCServer().getUsername(user, source)
                  + "/"
                  + IPTVBoss.getXCServer().getPassword(user, source)
                  + "/"
                  + streamParts.channelId;
        } else if (streamParts.type.equalsIgnoreCase("timeshift")) {
          // These come from the fourth and fifth path segments of a seven-segment path.
          String start = streamParts.time;
          String length = streamParts.length;

          LayoutChannel layoutChannel = IPTVBoss.getDatabase().getLayoutChannel(channelLayoutId, Integer.parseInt(id));
          if (!XCStreamSupport.authorizeChannel(ctx, user, layout, layoutChannel)) {
            return;
          }

          Channel channel =
              IPTVBoss.getDatabase()
                  .getChannel(
                      layoutChannel.getSourceId(), layoutChannel.getChannelKey(), "LIVE");
          if (channel == null) {
            XCRequestSupport.sendInvalidRequest(ctx, "upstream_channel_not_found");
            return;
          }

          channelName = channel == null ? "" : LayoutChannelNameResolver.resolve(layoutChannel, channel);

          Source source = IPTVBoss.getDatabase().getSource(channel.getSourceId());
          if (source == null) {
            XCRequestSupport.sendInvalidRequest(ctx, "source_not_found");
            return;
          }

          // Adjust time zone if necessary
          if (source instanceof XCSource xcSource) {
            if (!xcSource.getTimezone().equalsIgnoreCase("utc")) {
              start = XCStreamSupport.getCorrectTime(start, xcSource.getTimezone());
            }
          }

          url =
              getStreamBaseUrl(user, source) + "timeshift/"
                  + IPTVBoss.getXCServer().getUsername(user, source)
                  + "/"
                  + IPTVBoss.getXCServer().getPassword(user, source)
                  + "/"
                  + length
                  + "/"
                  + start
                  + "/"
                  + channel.getChannelKey()
                  + extension;
        } else {
          // resolve the layout channel, then its upstream channel and source

          LayoutChannel layoutChannel = IPTVBoss.getDatabase().getLayoutChannel(channelLayoutId, Integer.parseInt(id));
          if (!XCStreamSupport.authorizeChannel(ctx, user, layout, layoutChannel)) {
            return;
          }

          Channel channel =
              IPTVBoss.getDatabase()
                  .getChannel(
                      layoutChannel.getSourceId(), layoutChannel.getChannelKey(), streamParts.type.equalsIgnoreCase("movie") ? "VOD" : "LIVE");
          if (channel == null) {
            XCRequestSupport.sendInvalidRequest(ctx, "upstream_channel_not_found");
            return;
          }

          Source source = IPTVBoss.getDatabase().getSource(channel.getSourceId());
          if (source == null) {
            XCRequestSupport.sendInvalidRequest(ctx, "source_not_found");
            return;
          }

          channelName =
              LayoutChannelNameResolver.resolve(layoutChannel, channel);

          // Movies and four-segment paths use the channel's own URL builder. A type other than
          // movie or none goes to the branch below, where XC sources get a rebuilt live URL.
          if (streamParts.type.equalsIgnoreCase("movie")) {
            url =
                channel.getChannelUrl(
                    user,
                    null,
                    source);
          } else if (streamParts.type.equalsIgnoreCase("none")) {
            // A four-segment path has no type segment, so it is recorded as live.
            type = "live";
            url =
                channel.getChannelUrl(
                    user,
                    null,
                    source);
          } else {
            type = "live";
            if (source.getType().equalsIgnoreCase("XC")) {
              url =
                  getStreamBaseUrl(user, source) + "live/"
                      + IPTVBoss.getXCServer().getUsername(user, source)
                      + "/"
                      + IPTVBoss.getXCServer().getPassword(user, source)
                      + "/"
                      + channel.getChannelKey()
                      + extension;
            } else {
            url =
                channel.getChannelUrl(
                    user,
                    null,
                    source);
            }
          }
        }

        IPTVBoss.getXCServer().outputToConsole(url, false);
        // Activity is recorded only after the redirect is set, so a request that fails earlier
        // leaves no playback entry.
        ctx.redirect(url, HttpStatus.FOUND);
        XCUserActivityTracker.recordPlayback(user, type, channelName, streamID);

      } catch (final NumberFormatException ex) {
        XCRequestSupport.sendInvalidRequest(ctx, "malformed_stream_id");
      } catch (final Exception ex) {
        XCStreamSupport.logFailure(ctx, "playback_exception", ex);
        // the request is probably bogus.
        XCRequestSupport.sendInvalidRequest(ctx);
      }
    } else {
      // Reached when the layout authorization fails. It is also reached if channelId is null.
      XCRequestSupport.sendInvalidRequest(ctx, "layout_access_denied");
    }
  }

  /**
   * Collects the source ids of enabled series layout channels in the layout's enabled series
   * groups. It returns as soon as two different ids are seen, because the caller only needs to
   * know whether there is exactly one.
   */
  private Set<Integer> getSeriesProviders(final Layout layout) {
    Set<Integer> sources = new HashSet<>();
    for (LayoutGroup group : IPTVBoss.getDatabase().getLayoutGroups(layout.getLayoutId(), Category.Type.SERIES)) {

      if (!group.isEnabled()) {
        continue;
      }

      LayoutGroup g = group;

      if (group instanceof LinkedLayoutGroup) {
        Set<String> visited = new HashSet<>();
        // A linked group is followed to its target until a non-linked group is reached. The
        // visited set stops the walk if the links form a cycle.
        while (g instanceof LinkedLayoutGroup lg) {
          if (!visited.add(lg.getLinkedLayoutId() + ":" + lg.getLinkedGroupId())) {
            g = null;
            break;
          }
          g = IPTVBoss.getDatabase().getLayoutGroup(lg.getLinkedLayoutId(), lg.getLinkedGroupId());
        }
      }
      // g is null when the chain loops, or when a linked target lookup returns null. Either way
      // the group adds no sources.
      if (g == null) continue;

      for (LayoutChannel lc : IPTVBoss.getDatabase().getLayoutChannels(g.getLayoutId(), g.getGroupId())) {
        if (lc.isEnabled() && lc.getType() == Category.Type.SERIES) {
          sources.add(lc.getSourceId());
          if (sources.size() > 1) {
            // Shortcut to give up
            return sources;
          }
        }
      }
    }
    return sources;
  }

  /**
   * Uses the alternative URL from the first credential that matches the source, trimmed, and
   * otherwise the source's trimmed URL. The result is joined directly to the path that follows it.
   */
  private String getStreamBaseUrl(final User user, final Source source) {
    if (user != null) {
      for (final User.Credential credential : user.getCredentials()) {
        if (credential != null && credential.getSourceId() == source.getSourceId()) {
          final String alternativeUrl = credential.getAlturl();
          if (alternativeUrl != null && !alternativeUrl.isBlank()) {
            return alternativeUrl.trim();
          }
          // Only the first credential for the source is looked at. If its alternative URL is
          // blank, the source URL is used even when a later credential has one.
          break;
        }
      }
    }
    return source.getUrl().trim();
  }

  private boolean isStreamCandidate(final String path) {
    if (path == null || path.isBlank() || path.equals("/") || path.startsWith("/boss.php")
        || path.startsWith("/xcserver/") || path.equals("/favicon.ico")) {
      return false;
    }
    final String[] parts = path.split("/");
    // The leading slash yields an empty first piece. So "/u/p/5005" splits into 4 pieces,
    // "/movie/u/p/5005" into 5 and "/timeshift/u/p/60/t/5005" into 7.
    return parts.length == 4 || parts.length == 5 || parts.length == 7;
  }

  /**
   * Fields left unset stay null. length and time are filled only for seven-segment paths, and type
   * is "none" for four-segment paths.
   */
  private static class StreamParts {

    String username;
    String password;
    String channelId;
    String type;
    String length;
    String time;

    private StreamParts(final String url) {

      // replaceAll treats its first argument as a regular expression, and every occurrence is
      // removed, not just a leading one.
      final String toProcess = url.replaceAll("http://", "");

      final String[] parts = toProcess.split("/");

      // Indexes start at 1 because piece 0 is the empty text before the leading slash. Only the
      // username and password are URL-decoded; the other segments are kept as sent.
      if (parts.length == 4) {
        this.username = decode(parts[1]);
        this.password = decode(parts[2]);
        this.channelId = parts[3];
        this.type = "none";
      } else if (parts.length == 5) {
        this.type = parts[1];
        this.username = decode(parts[2]);
        this.password = decode(parts[3]);
        this.channelId = parts[4];
      } else if (parts.length == 7) {
        this.type = parts[1];
        this.username = decode(parts[2]);
        this.password = decode(parts[3]);
        this.length = parts[4];
        this.time = parts[5];
        this.channelId = parts[6];
      } else {
        throw new IllegalArgumentException("Invalid stream path");
      }
    }

    private static String decode(final String segment) {
      // Turning '+' into %2B first keeps a literal plus, which URLDecoder would otherwise decode
      // as a space.
      return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
  }
}
