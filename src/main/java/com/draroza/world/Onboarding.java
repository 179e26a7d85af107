package com.draroza.world;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.draroza.Draroza;
import com.draroza.core.ItemCosts;
import com.draroza.core.PlayerData;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import vazkii.patchouli.api.PatchouliAPI;

/**
 * The Charter — six first steps for a new player.
 *
 * <p>The steps are observed, never enforced: each poll checks which ones the
 * player has done, announces newly finished ones, and now and then nudges
 * toward the next one. Progress is stored as bits in the player's data.
 * {@code /charter} lists the steps, and each unfinished step links to a field
 * guide page through {@code /charterpage}.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Onboarding {

    private Onboarding() {}

    /**
     * Holds the finished steps as an OR of their bit values; 63 means all six.
     */
    private static final String TAG_STEPS = "wsCharter";

    /** The game day at which the player was first polled, or {@code -1} if
     *  that was day 0; "survive the night" completes on a later day. */
    private static final String TAG_DAY0 = "wsCharterDay0";

    /** The food level at the last poll plus one, so that a stored 0 reads as
     *  "not yet polled". */
    private static final String TAG_FOOD = "wsCharterFood";

    /**
     * One step of the Charter.
     *
     * <p>{@code bit} is what a player's saved progress means, so it must never
     * be renumbered.
     */
    private record Step(int bit, String title, String nudge, String entry) {}

    /**
     * In the order a newcomer is expected to do them — the nudge also walks
     * this order.
     */
    private static final List<Step> STEPS = List.of(
        new Step(1, "Read the Charter",   "read the Charter",             "draroza_realms/founding"),
        new Step(2, "Live to see the sun", "survive the night",           "draroza_realms/first_days"),
        new Step(4, "Eat and drink",       "find food before it finds you", "draroza_realms/first_days"),
        new Step(8, "Win your first metal","win a copper ingot",            "draroza_realms/founding"),
        // Serving a realm and ruling one both count for this step.
        new Step(16, "Find your people",   "find your people",            "draroza_realms/serving_a_lord"),
        new Step(32, "Land of your own",   "claim ground of your own",    "draroza_realms/land")
    );

    /** All bits set. */
    private static final int ALL_DONE = (1 << STEPS.size()) - 1;

    /** Poll every ten seconds. */
    private static final int POLL_TICKS = 20 * 10;

    /** Tick of each player's last nudge. */
    private static final Map<UUID, Integer> LAST_NUDGE = new HashMap<>();
    /**
     * 4800 ticks, four minutes at 20 ticks a second.
     */
    private static final int NUDGE_TICKS = 20 * 60 * 4;

    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Players are checked every 200th tick, not every tick.
        if (++tick % POLL_TICKS != 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RealmState st = RealmState.get(server);

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            int done = PlayerData.getInt(p, TAG_STEPS);
            // A finished Charter is skipped entirely, nudge included.
            if (done == ALL_DONE) continue;

            // OR keeps earlier progress: a step once set is never cleared, even if its condition
            // stops holding.
            int now = done | evaluate(p, st, done);
            if (now != done) {
                // Saved only when something changed.
                PlayerData.putInt(p, TAG_STEPS, now);
                announce(p, done, now);
                if (now == ALL_DONE) {
                    p.m_213846_(Component.m_237113_(
                        "§6✦ §lThe Charter is complete.§r§6 You are no longer a stranger here."));
                    // No nudge once everything is done.
                    continue;
                }
            }
            nudge(p, now);
        }
    }

    /** Returns the bits that became true this poll — never any that were already set. */
    private static int evaluate(ServerPlayer p, RealmState st, int done) {
        int got = 0;
        Realm r = st.realmOf(p.m_20148_());

        // --- 1. First light --------------------------------------------------
        if ((done & bit(1)) == 0) {
            // Whole days by integer division: 30,000 ticks is day 1.
            int day = (int) (p.m_9236_().m_46468_() / 24_000L);
            int day0 = PlayerData.getInt(p, TAG_DAY0);
            // A stored 0 reads as "not yet polled", which is why day 0 is saved as -1.
            if (day0 == 0) {
                // First poll: remember the day, with -1 standing for day 0.
                PlayerData.putInt(p, TAG_DAY0, day == 0 ? -1 : day);
            } else if (day0 == -1 ? day >= 1 : day > day0) {
                got |= bit(1);
            }
        }

        // --- 2. Eat -----------------------------------------------------------
        // A food level risen since the last poll to 16 or more counts as having eaten.
        if ((done & bit(2)) == 0) {
            int food = p.m_36324_().m_38702_();
            int last = PlayerData.getInt(p, TAG_FOOD);
            if (food >= 16 && last != 0 && food + 1 > last) got |= bit(2);
            PlayerData.putInt(p, TAG_FOOD, food + 1);
        }

        // --- 3. Copper --------------------------------------------------------
        // Holding a copper ingot completes the step, and is the moment the
        // player is told what founding a realm costs.
        if ((done & bit(3)) == 0
                && ItemCosts.has(p, List.of(new DrarozaConfig.Cost("tfc:metal/ingot/copper", 1)))) {
            got |= bit(3);
            // Runs once: after this poll the step's bit is set and this check is skipped.
            tellTheBill(p);
        }

        // --- 4. Belong to somewhere -------------------------------------------
        // In a realm, petitioning one, or near another player.
        if ((done & bit(4)) == 0) {
            // Any one of the three is enough.
            if (r != null || hasPetition(st, p) || nearAnotherPlayer(p)) {
                got |= bit(4);
            }
        }

        // --- 5. Land --------------------------------------------------------
        // More than the capital: at least two territory entries.
        if ((done & bit(5)) == 0 && r != null && r.territory.size() >= 2) {
            got |= bit(5);
        }

        return got;
    }

    /**
     * index is a position in STEPS, not a bit: bit(0) is 1, bit(1) is 2, bit(5) is 32.
     */
    private static int bit(int index) {
        return STEPS.get(index).bit();
    }

    private static boolean hasPetition(RealmState st, ServerPlayer p) {
        // Petitions hold players as UUID strings, so the comparison uses that form.
        String me = p.m_20148_().toString();
        for (Realm r : st.realms.values()) {
            if (r.petitions.contains(me)) return true;
        }
        return false;
    }

    /** Within 100 blocks of another player in the same level. */
    private static boolean nearAnotherPlayer(ServerPlayer p) {
        for (ServerPlayer o : p.f_8924_.m_6846_().m_11314_()) {
            // Players in another level never count, however close their coordinates.
            if (o == p || o.m_9236_() != p.m_9236_()) continue;
            // Compared against the squared radius, 10,000, so no square root is taken.
            if (o.m_20280_(p) <= 100.0 * 100.0) return true;
        }
        return false;
    }

    private static void announce(ServerPlayer p, int before, int after) {
        for (Step s : STEPS) {
            // Only steps set in after but not in before get a line.
            if ((before & s.bit()) != 0 || (after & s.bit()) == 0) continue;
            p.m_213846_(Component.m_237113_("§a✔ §7" + s.title() + "  §8(§7/charter§8)"));
        }
    }

    /**
     * Point at the next unfinished step — only one, and at most once every
     * four minutes.
     */
    private static void nudge(ServerPlayer p, int done) {
        Integer last = LAST_NUDGE.get(p.m_20148_());
        // A player's first poll nudges at once; later nudges wait NUDGE_TICKS on the shared tick
        // counter.
        if (last != null && tick - last < NUDGE_TICKS) return;
        LAST_NUDGE.put(p.m_20148_(), tick);

        for (Step s : STEPS) {
            // STEPS order, not bit value, decides which unfinished step is named.
            if ((done & s.bit()) != 0) continue;
            p.m_5661_(Component.m_237113_("§6⚑ §7Next: §f" + s.nudge()), true);
            return;
        }
    }

    /**
     * Tells the player what founding a realm costs and what they still lack,
     * with a link to the realm list when something is missing.
     */
    public static void tellTheBill(ServerPlayer p) {
        String bill = ItemCosts.describe(DrarozaConfig.FOUNDING_ITEMS);
        // Empty when nothing is missing; that picks both the reply and whether the link below is
        // sent.
        String owed = ItemCosts.missing(p, DrarozaConfig.FOUNDING_ITEMS);

        p.m_213846_(Component.m_237113_(
            "§6✦ §lA crown is not free.§r§7 To found a realm you must bring:"));
        p.m_213846_(Component.m_237113_("§7   " + bill));
        p.m_213846_(Component.m_237113_(owed.isEmpty()
            ? "§a   You have it all — §f/realm found <name> <capital>"
            : "§c   You still need: §f" + owed));

        if (!owed.isEmpty()) {
            p.m_213846_(Component.m_237113_(
                    "§8   That is days of work, not hours. Most men never wear a crown "
                  + "— they serve one, and eat."
                ).m_7220_(Component.m_237113_("  §f[ Find a lord ]").m_6270_(
                    Style.f_131099_.m_131140_(ChatFormatting.WHITE)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/realm list"))
                        .m_131144_(new HoverEvent(
                            HoverEvent.Action.f_130831_,
                            Component.m_237113_("§7Every realm in the Old World.\n§7Then: /realm apply <realm>"))))));
        }
    }

    /**
     * Open the field guide at an entry.
     *
     * <p>Returns {@code false} when Patchouli is not loaded or opening the
     * entry fails, so the caller can show a hint instead.
     */
    public static boolean openGuide(ServerPlayer p, String entry) {
        // Checked first so the Patchouli API is called only with the mod loaded.
        if (!ModList.get().isLoaded("patchouli")) return false;
        try {
            PatchouliAPI.get().openBookEntry(p,
                new ResourceLocation("tfc", "field_guide"),
                new ResourceLocation("draroza", entry), 0);
            return true;
        } catch (Throwable t) {
            // A broken page must not take the command with it.
            Draroza.LOGGER.warn("[Draroza] could not open the field guide at {}: {}",
                entry, t.toString());
            return false;
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Not OP-gated: any player may open a guide page for themselves.
        event.getDispatcher().register(Commands.m_82127_("charterpage")
            .then(Commands.m_82129_("entry", StringArgumentType.greedyString())
            .executes(ctx -> {
                ServerPlayer p;
                // Sources that are not players get result 0 and no message.
                try { p = ctx.getSource().m_81375_(); } catch (Exception e) { return 0; }
                String entry = StringArgumentType.getString(ctx, "entry");
                // The command still succeeds; the player gets the fallback hint.
                if (!openGuide(p, entry)) {
                    p.m_213846_(Component.m_237113_(
                        "§7Open the field guide from your inventory — the §fRealms & War§7 chapter covers this."));
                }
                return 1;
            })));

        event.getDispatcher().register(Commands.m_82127_("charter")
            .executes(ctx -> {
                ServerPlayer p;
                try {
                    p = ctx.getSource().m_81375_();
                } catch (Exception e) {
                    ctx.getSource().m_81352_(Component.m_237113_("Players only."));
                    return 0;
                }
                // Step bit(0) is only ever set here; evaluate never checks it.
                int done = PlayerData.getInt(p, TAG_STEPS);
                // Running /charter is the first step.
                if ((done & bit(0)) == 0) {
                    done |= bit(0);
                    // Saved here rather than by the poll, so the poll never announces this step
                    // and, if it was the last, never sends the completion message either.
                    PlayerData.putInt(p, TAG_STEPS, done);
                }

                p.m_213846_(Component.m_237113_("§8§m                                        "));
                p.m_213846_(Component.m_237113_("§6§lThe Charter"));
                for (Step s : STEPS) {
                    boolean ok = (done & s.bit()) != 0;
                    MutableComponent line = Component.m_237113_(
                        ok ? "  §a✔ §7" + s.title() : "  §8❑ §f" + s.title());
                    // Unfinished steps link to their field guide page.
                    if (!ok && s.entry() != null) {
                        // Runs /charterpage with the step's entry, so the link opens the guide for
                        // whoever clicks it.
                        line = line.m_7220_(Component.m_237113_("  §8[ how ]").m_6270_(
                            Style.f_131099_.m_131140_(ChatFormatting.DARK_GRAY)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/charterpage " + s.entry()))
                                .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("§7Open the field guide from your inventory —\n§7the §fRealms & War§7 chapter covers this.")))));
                    }
                    p.m_213846_(line);
                }
                if (done == ALL_DONE) {
                    p.m_213846_(Component.m_237113_("§6You are no longer a stranger here."));
                } else {
                    p.m_213846_(Component.m_237113_(
                        "§8Two roads, both honourable: §7/realm apply <realm>§8 to serve, §7/realm found§8 to rule."));
                }
                p.m_213846_(Component.m_237113_("§8§m                                        "));
                return 1;
            }));
    }
}
