/*
 * Handles timeshift requests whose parameters arrive as request parameters rather than path
 * segments, and answers with a 302 redirect to the upstream timeshift URL. It authenticates the
 * layout request, then decodes the stream parameter into a layout id and a channel id. It then
 * looks up the layout channel, upstream LIVE channel and source, authorizes the channel, and
 * adjusts the start time for XC source timezones. Playback is recorded after the redirect.
 */
package io.github.mivivia.iptvboss.server;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.xc.XCSource;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.Map;

final class JavalinTimeShiftHandler {

  void handle(final Context ctx) {
    IPTVBoss.getXCServer().outputToConsole("TimeShiftHandler", true);
    XCStreamSupport.logRequest(ctx, false);

    if (XCRequestSupport.rejectIfUpdating(ctx)) {
      return;
    }

    XCAuthenticatedLayoutRequest request =
        XCRequestSupport.authenticateLayoutRequest(ctx, false);
    // A null result ends handling here, and this method writes nothing further.
    if (request == null) {
      return;
    }
    Map<String, String> requestParams = request.requestParams();

    // All five parameters must be present. Only stream is validated here; start and duration are
    // passed through unchanged.
    if (requestParams.containsKey("username")
        && requestParams.containsKey("password")
        && requestParams.containsKey("stream")
        && requestParams.containsKey("start")
        && requestParams.containsKey("duration")) {

      try {
        String stream = requestParams.get("stream");
        String timeShiftMinutes = requestParams.get("duration");
        String time = requestParams.get("start");

        String channelLayoutId;
        String channelId;

        // Five or more digits leave four for the layout suffix and at least one for the channel.
        if (stream == null || !stream.matches("[0-9]{5,}")) {
          XCRequestSupport.sendInvalidRequest(ctx, "malformed_stream_id");
          return;
        }

        // get layout id from the last four digits
        channelLayoutId = Integer.toString(Integer.parseInt(stream.substring(stream.length() - 4)));
        ctx.attribute("xc.channelLayoutId", channelLayoutId);
        // strip layout id
        channelId = stream.substring(0, stream.length() - 4);

        // The lookups chain through nulls, so a missing layout channel leaves channel and source
        // null. Authorization then decides on the possibly null layout channel before the
        // missing-channel codes are sent.
        LayoutChannel layoutChannel = IPTVBoss.getDatabase().getLayoutChannel(channelLayoutId, Integer.parseInt(channelId));
        Channel channel = layoutChannel == null ? null :
            IPTVBoss.getDatabase().getChannel(
                layoutChannel.getSourceId(), layoutChannel.getChannelKey(), "LIVE");
        Source source = channel == null ? null :
            IPTVBoss.getDatabase().getSource(channel.getSourceId());

        if (!XCStreamSupport.authorizeChannel(ctx, request.user(), request.layout(), layoutChannel)) {
          return;
        }
        if (channel == null || source == null) {
          XCRequestSupport.sendInvalidRequest(
              ctx, channel == null ? "upstream_channel_not_found" : "source_not_found");
          return;
        }

        // Adjust time zone if necessary
        if (source instanceof XCSource xcSource) {
          if (!xcSource.getTimezone().equalsIgnoreCase("utc")) {
            time = XCStreamSupport.getCorrectTime(time, xcSource.getTimezone());
          }
        }


        // The source URL is used as stored, with no alternative URL and no trimming. The extension
        // is always .ts, whatever the client asked for.
        String baseUrl = source.getUrl() +"timeshift/"
            + IPTVBoss.getXCServer().getUsername(request.user(), source)
            + "/"
            + IPTVBoss.getXCServer().getPassword(request.user(), source)
            + "/"
            + timeShiftMinutes
            + "/"
            + time
            + "/"
            + channel.getChannelKey()
            + ".ts";

        IPTVBoss.getXCServer().outputToConsole(baseUrl, false);
        ctx.redirect(baseUrl, HttpStatus.FOUND);
        XCUserActivityTracker.recordPlayback(request.user(), "timeshift",
            LayoutChannelNameResolver.resolve(layoutChannel, channel), requestParams.get("stream"));

      } catch (final NumberFormatException ex) {
        XCRequestSupport.sendInvalidRequest(ctx, "malformed_stream_id");
      } catch (final Exception ex) {
        XCStreamSupport.logFailure(ctx, "playback_exception", ex);
        XCRequestSupport.sendInvalidRequest(ctx);
      }
    } else {
      XCRequestSupport.sendInvalidRequest(ctx, "missing_timeshift_parameters");
    }
  }
}
