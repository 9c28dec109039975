/*
 * Records one undoable edit to a channel as a map from component to an [old, new] pair of strings.
 * The edit targets either a layout channel together with its source channel, or a source channel
 * on its own. fire applies each new value and undo applies each old value, both through
 * componentChange, and finishChanges then saves whatever was touched and refreshes the GUI. Edits
 * that change the tvg-id or EPG source run inside an AedChannelEditBatch with a rollback captured
 * first, and they stage their saving with that batch instead of saving directly. The constructors
 * snapshot the name, refresh flag, name mode and custom name so that undo restores exactly those
 * values.
 */
package io.github.mivivia.iptvboss.events.layout.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameMode;
import io.github.mivivia.iptvboss.layouts.LayoutChannelNameResolver;
import io.github.mivivia.iptvboss.services.AEDChannelUpdater;
import io.github.mivivia.iptvboss.services.AEDStateValidity;
import io.github.mivivia.iptvboss.services.AedChannelEditBatch;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LayoutChannelModifyEvent extends LayoutChannelEvent {

    /**
     * Extra name step that runs before the component changes. REVERT_PROVIDER has an effect only
     * when the layout channel started in NAMED_UNIVERSAL mode.
     */
    private enum NameAction {
        NONE,
        REVERT_PROVIDER
    }

    /**
     * value[0] is the value restored by undo and value[1] the value applied by fire. Strings are
     * parsed per component: int for NUMBER, GROUP, ORDER and EPGSOURCE, boolean for the flag
     * components.
     */
    private final HashMap<LayoutChannelComponent, String[]> changes;
    private final Channel rawChannel;
    /**
     * Snapshots taken when the event is constructed, not when it fires; undo restores these values
     * directly instead of replaying old strings.
     */
    private final boolean originalAedNeedsRefresh;
    private final LayoutChannelNameMode originalNameMode;
    private final String originalCustomName;
    private final String originalChannelName;
    private final NameAction nameAction;
    /**
     * Reset at the start of each fire or undo pass, set by componentChange, and read by
     * finishChanges to decide what to save.
     */
    private boolean updateChannel;
    private boolean updateLayoutChannel;

    public LayoutChannelModifyEvent(LayoutChannel channel, HashMap<LayoutChannelComponent, String[]> changes) {
        // Looks up the backing source channel; the delegated constructor dereferences it at once,
        // so the lookup has to find one.
        this(channel, changes, IPTVBoss.getSourceManager().getChannel(channel));
    }

    public LayoutChannelModifyEvent(LayoutChannel channel, HashMap<LayoutChannelComponent, String[]> changes, Channel rawChannel) {
        this.changes = changes;
        this.channel = channel;
        this.rawChannel = rawChannel;
        this.originalAedNeedsRefresh = this.rawChannel.isAedNeedsRefresh();
        // A null layout channel leaves the name-mode snapshots null, and fire and undo then take
        // the source-channel-only branch.
        this.originalNameMode = channel == null ? null : channel.getNameMode();
        this.originalCustomName = channel == null ? null : channel.getCustomName();
        this.originalChannelName = this.rawChannel.getChannelname();
        this.nameAction = NameAction.NONE;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    /**
     * Reached only through revertToProvider. The changes map is empty, so the name action is the
     * whole edit, and channel must be non-null.
     */
    private LayoutChannelModifyEvent(LayoutChannel channel, NameAction nameAction) {
        this.changes = new HashMap<>();
        this.channel = channel;
        this.rawChannel = IPTVBoss.getSourceManager().getChannel(channel);
        this.originalAedNeedsRefresh = this.rawChannel.isAedNeedsRefresh();
        this.originalNameMode = channel.getNameMode();
        this.originalCustomName = channel.getCustomName();
        this.originalChannelName = this.rawChannel.getChannelname();
        this.nameAction = nameAction;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    public static LayoutChannelModifyEvent revertToProvider(LayoutChannel channel) {
        return new LayoutChannelModifyEvent(channel, NameAction.REVERT_PROVIDER);
    }

    /**
     * Source-channel-only form: it does not assign the inherited channel field and keeps no
     * name-mode or custom-name snapshot.
     */
    public LayoutChannelModifyEvent(Channel channel, HashMap<LayoutChannelComponent, String[]> changes) {
        this.changes = changes;
        this.rawChannel = channel;
        this.originalAedNeedsRefresh = this.rawChannel.isAedNeedsRefresh();
        this.originalNameMode = null;
        this.originalCustomName = null;
        this.originalChannelName = this.rawChannel.getChannelname();
        this.nameAction = NameAction.NONE;
        this.eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        // The rollback is captured inside the batch but before fireChanges, so it holds the
        // pre-fire field values.
        if (assignmentChanged()) {
            AedChannelEditBatch.run(() -> {
                AedChannelEditBatch.onRollback(captureRollback(false));
                fireChanges();
            });
        } else {
            fireChanges();
        }
    }

    private void fireChanges() {
        this.updateChannel = false;
        this.updateLayoutChannel = false;
        if (channel != null) {
            // Runs before the component loop, so a NAME entry in the same map would overwrite the
            // reverted name.
            applyNameAction();
            for (LayoutChannelComponent comp : changes.keySet()) {
                // Index 1 holds the new value.
                componentChange(channel, comp, changes.get(comp)[1]);
            }
            finishChanges();
        } else {
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(this.rawChannel, comp, changes.get(comp)[1]);
            }
            // Every component handled on the source-channel-only path is a source-channel field,
            // so the source channel is always saved.
            this.updateChannel = true;
            finishChanges();

        }
    }

    /**
     * Each case edits the layout channel, the source channel or both, and sets the matching update
     * flag. NAME, NAMEMODE and the TVGID/EPGSOURCE cases also keep the name mode and AED fields
     * consistent.
     */
    private void componentChange(LayoutChannel layoutChan, LayoutChannelComponent comp, String value) {
        switch (comp) {
            case NAME:
                // In custom mode only the layout's own name changes and the source channel is
                // untouched.
                if (layoutChan.getNameMode() == LayoutChannelNameMode.NAMED_CUSTOM) {
                    layoutChan.setCustomName(value);
                    this.updateLayoutChannel = true;
                    break;
                }
                this.rawChannel.setChannelName(value);
                this.rawChannel.setAedNeedsRefresh(true);
                // The layout channel is switched to universal mode and its custom name cleared, so
                // the new source name is what it shows.
                layoutChan.setNameMode(LayoutChannelNameMode.NAMED_UNIVERSAL);
                layoutChan.setCustomName(null);
                this.updateChannel = true;
                this.updateLayoutChannel = true;
                break;
            case NUMBER:
                layoutChan.setCustomChannelNumber(Integer.parseInt(value));
                // For any number other than -1, the layout channel is registered in its layout's
                // custom-number map under that number.
                if (Integer.parseInt(value) != -1) {
                    IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getCustomChannelNumbers().put(Integer.parseInt(value), layoutChan);
                } else {
                    IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getCustomChannelNumbers().remove(Integer.valueOf(Integer.parseInt(value)));
                }
                this.updateLayoutChannel = true;
                break;
            case TVGID:
                this.rawChannel.setTvgid(value);
                // A new tvg-id invalidates the AED number. Only dummy-source channels are flagged
                // for refresh.
                this.rawChannel.setAEDNumber(-1);
                if (this.rawChannel.getEpgSourceId() == EpgSourceIds.DUMMY) {
                    this.rawChannel.setAedNeedsRefresh(true);
                }
                this.updateChannel = true;
                break;
            case EPGSOURCE:
                int previousSourceId = this.rawChannel.getEpgSourceId();
                int newSourceId = Integer.parseInt(value);
                this.rawChannel.setEpgSourceId(newSourceId);
                // The AED number is cleared only when moving into or out of the dummy source. For
                // example, 3→DUMMY clears it and 3→5 keeps it.
                if (previousSourceId == EpgSourceIds.DUMMY || newSourceId == EpgSourceIds.DUMMY) {
                    this.rawChannel.setAEDNumber(-1);
                }
                if (newSourceId == EpgSourceIds.DUMMY) {
                    this.rawChannel.setAedNeedsRefresh(true);
                }
                this.updateChannel = true;
                break;
            case TVGLOGO:
                this.rawChannel.setTvglogo(value);
                this.updateChannel = true;
                break;
            case GROUP:
                // The channel is removed from the old group's map before groupId changes, because
                // the map lookup uses the current groupId; it is then put into the new group's
                // map.
                IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getHashMapChannels(layoutChan.getType(), layoutChan.getGroupId()).remove(Integer.valueOf(layoutChan.getId()));
                layoutChan.setGroupId(Integer.parseInt(value));
                IPTVBoss.getLayoutManager().getLayout(layoutChan.getLayoutId()).getHashMapChannels(layoutChan.getType(), layoutChan.getGroupId()).put(layoutChan.getId(), layoutChan);
                this.updateLayoutChannel = true;
                break;
            case ORDER:
                layoutChan.setOrder(Integer.parseInt(value));
                this.updateLayoutChannel = true;
                break;
            case ENABLED:
                layoutChan.setEnabled(Boolean.parseBoolean(value));
                this.updateLayoutChannel = true;
                break;
            case IGNORENAMECHANGES:
                this.rawChannel.setIgnoreNameChanges(Boolean.parseBoolean(value));
                this.updateChannel = true;
                break;
            case STALEEVENTNAME:
                this.rawChannel.setStaleEventName(Boolean.parseBoolean(value));
                this.updateChannel = true;
                break;
            case AUTOUPDATELOGOS:
                this.rawChannel.setUpdateLogoOnSync(Boolean.parseBoolean(value));
                this.updateChannel = true;
                break;
            case AUTOUPDATELOGOSOURCE:
                this.rawChannel.setUpdateLogoSource(value);
                this.updateChannel = true;
                break;
            case MAGICMAPPED:
                this.rawChannel.setMagicMapped(Boolean.parseBoolean(value));
                this.updateChannel = true;
                break;
            case IGNORECUSTOMPRESENTATION:
                layoutChan.setIgnoreCustomPresentation(Boolean.parseBoolean(value));
                this.updateLayoutChannel = true;
                break;
            case NAMEMODE:
                LayoutChannelNameMode mode = LayoutChannelNameMode.fromString(value);
                // Entering custom mode with a null or blank custom name seeds it from the
                // resolver's base name, so the displayed name never becomes empty.
                if (mode == LayoutChannelNameMode.NAMED_CUSTOM
                        && layoutChan.getNameMode() != LayoutChannelNameMode.NAMED_CUSTOM
                        && (layoutChan.getCustomName() == null || layoutChan.getCustomName().isBlank())) {
                    layoutChan.setCustomName(LayoutChannelNameResolver.resolveBase(layoutChan, this.rawChannel));
                }
                layoutChan.setNameMode(mode);
                // Any mode other than custom drops the custom name.
                if (mode != LayoutChannelNameMode.NAMED_CUSTOM) {
                    layoutChan.setCustomName(null);
                }
                this.updateLayoutChannel = true;
                break;
        }
    }

    /**
     * Handles only NAME, TVGID and EPGSOURCE; every other component is ignored on this path.
     * Unlike the layout variant, EPGSOURCE always resets the AED number and never sets the refresh
     * flag.
     */
    private void componentChange(Channel chan, LayoutChannelComponent comp, String value) {
        switch (comp) {
            case NAME:
                chan.setChannelName(value);
                chan.setAedNeedsRefresh(true);
                break;
            case TVGID:
                chan.setTvgid(value);
                chan.setAEDNumber(-1);
                break;
            case EPGSOURCE:
                chan.setEpgSourceId(Integer.parseInt(value));
                chan.setAEDNumber(-1);
                break;
        }
    }

    @Override
    public void undo() {
        if (assignmentChanged()) {
            AedChannelEditBatch.run(() -> {
                // true makes the rollback replay the new values, because undo moves away from
                // them.
                AedChannelEditBatch.onRollback(captureRollback(true));
                undoChanges();
            });
        } else {
            undoChanges();
        }
    }

    private void undoChanges() {
        this.updateChannel = false;
        this.updateLayoutChannel = false;
        if (channel != null) {
            // The name action is reverted before the components, mirroring the order used by
            // fireChanges.
            if (nameAction != NameAction.NONE) {
                undoNameAction();
            }
            for (LayoutChannelComponent comp : changes.keySet()) {
                // Index 0 holds the old value. Side effects such as NAME forcing universal mode
                // are corrected by the snapshot restore below.
                componentChange(channel, comp, changes.get(comp)[0]);
            }
            // NAME and NAMEMODE change the mode and custom name as side effects, so both are reset
            // to their constructor-time values.
            if (changes.containsKey(LayoutChannelComponent.NAME) || changes.containsKey(LayoutChannelComponent.NAMEMODE)) {
                channel.setNameMode(originalNameMode);
                channel.setCustomName(originalCustomName);
            }
            // componentChange may have set the refresh flag to true, so the constructor-time value
            // is put back.
            this.rawChannel.setAedNeedsRefresh(originalAedNeedsRefresh);
            finishChanges();
        } else {
            for (LayoutChannelComponent comp : changes.keySet()) {
                componentChange(this.rawChannel, comp, changes.get(comp)[0]);
            }
            this.rawChannel.setAedNeedsRefresh(originalAedNeedsRefresh);
            this.updateChannel = true;
            finishChanges();
        }
    }

    /**
     * A tvg-id or EPG source entry is what routes an edit through the AED batch.
     */
    private boolean assignmentChanged() {
        return changes.containsKey(LayoutChannelComponent.TVGID)
                || changes.containsKey(LayoutChannelComponent.EPGSOURCE);
    }

    /**
     * Reads the current fields immediately. The returned Runnable replays the opposite values in
     * reverse key order, then overwrites the captured fields so their exact earlier state wins
     * over componentChange side effects. For example, firing TVGID [a,b] with number 7 yields a
     * rollback that sets tvg-id a and then restores tvg-id a, number 7 and the earlier refresh
     * flag.
     */
    private Runnable captureRollback(boolean undo) {
        int epgSource = this.rawChannel.getEpgSourceId();
        String tvgId = this.rawChannel.getTvgid();
        int number = this.rawChannel.getAEDNumber();
        boolean needsRefresh = this.rawChannel.isAedNeedsRefresh();
        String name = this.rawChannel.getChannelname();
        LayoutChannelNameMode mode = channel == null ? null : channel.getNameMode();
        String customName = channel == null ? null : channel.getCustomName();
        return () -> {
            ArrayList<LayoutChannelComponent> components = new ArrayList<>(changes.keySet());
            Collections.reverse(components);
            for (LayoutChannelComponent component : components) {
                String value = changes.get(component)[undo ? 1 : 0];
                if (channel != null) {
                    componentChange(channel, component, value);
                } else {
                    componentChange(this.rawChannel, component, value);
                }
            }
            this.rawChannel.setEpgSourceId(epgSource);
            this.rawChannel.setTvgid(tvgId);
            this.rawChannel.setAEDNumber(number);
            this.rawChannel.setAedNeedsRefresh(needsRefresh);
            this.rawChannel.setChannelName(name);
            if (channel != null) {
                channel.setNameMode(mode);
                channel.setCustomName(customName);
            }
        };
    }

    private void finishChanges() {
        if (assignmentChanged()) {
            // An AED is looked up only when the channel ends on the dummy source and the EPG
            // manager exists. The refresh flag becomes true exactly when a matching AED is found.
            EpgAdvancedDummyChannel aed = this.rawChannel.getEpgSourceId() == EpgSourceIds.DUMMY && IPTVBoss.getEpgManger() != null
                    ? IPTVBoss.getEpgManger().getAdvancedDummyChannel(this.rawChannel.getTvgid()) : null;
            this.rawChannel.setAedNeedsRefresh(aed != null);
            // The source channel is handed to the batch instead of going through
            // persistOrRefreshNameChange. The first callback saves the layout channel and
            // refreshes the GUI; the second updates the AED and is null when there is none.
            AedChannelEditBatch.stage(this.rawChannel, () -> {
                if (this.updateLayoutChannel) {
                    IPTVBoss.getLayoutManager().getLayout(channel).updateChannel(channel);
                }
                updateGui();
            }, aed == null ? null : () -> AEDChannelUpdater.updateChannel(aed, this.rawChannel));
            return;
        }
        // Order on the direct path: layout channel first, then source channel, then the GUI.
        if (this.updateLayoutChannel) {
            IPTVBoss.getLayoutManager().getLayout(channel).updateChannel(channel);
        }
        if (this.updateChannel) {
            persistOrRefreshNameChange();
        }
        updateGui();
    }

    private void persistOrRefreshNameChange() {
        // The name counts as changed for an explicit NAME entry, or for a provider revert that
        // started in universal mode.
        boolean nameChanged = changes.containsKey(LayoutChannelComponent.NAME)
                || nameAction == NameAction.REVERT_PROVIDER && originalNameMode == LayoutChannelNameMode.NAMED_UNIVERSAL;
        if (nameChanged && this.rawChannel.getEpgSourceId() == EpgSourceIds.DUMMY
                && this.rawChannel.getTvgid() != null
                && IPTVBoss.getEpgManger() != null) {
            EpgAdvancedDummyChannel aed = IPTVBoss.getEpgManger()
                    .getAdvancedDummyChannel(this.rawChannel.getTvgid());
            // A dummy channel whose matching AED reports it needs refresh goes through
            // AEDChannelUpdater, and the plain source save is skipped.
            if (aed != null && AEDStateValidity.doesAedNeedRefresh(this.rawChannel, aed, true)) {
                AEDChannelUpdater.updateChannel(aed, this.rawChannel);
                return;
            }
        }
        // Default path: the source that owns the channel saves it.
        IPTVBoss.getSourceManager().getSource(this.rawChannel.getSourceId()).updateChannel(this.rawChannel);
    }

    private void applyNameAction() {
        if (nameAction == NameAction.NONE) {
            return;
        }
        // In other name modes the provider revert leaves the source name untouched.
        if (nameAction == NameAction.REVERT_PROVIDER && originalNameMode == LayoutChannelNameMode.NAMED_UNIVERSAL) {
            // Restores the provider name, kept by the source channel as getOrginalChannelName, and
            // flags the AED for refresh.
            this.rawChannel.setChannelName(this.rawChannel.getOrginalChannelName());
            this.rawChannel.setAedNeedsRefresh(true);
            this.updateChannel = true;
        }
    }

    private void undoNameAction() {
        if (nameAction == NameAction.REVERT_PROVIDER && originalNameMode == LayoutChannelNameMode.NAMED_UNIVERSAL) {
            // Restores the name and refresh flag captured at construction, the exact reverse of
            // applyNameAction.
            this.rawChannel.setChannelName(originalChannelName);
            this.rawChannel.setAedNeedsRefresh(originalAedNeedsRefresh);
            this.updateChannel = true;
        }
    }
}
