package com.draroza.trade;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.realm.Treaty;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Coin money built on LithicCoins bust coinage: copper, bronze, silver and gold,
 * worth 1, 8, 64 and 512 copper.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Coins {

    /**
     * No instances; everything here is static.
     */
    private Coins() {}

    /** One coin. */
    public record Denom(String name, int value, String mint) {}

    /** Descending by value. Every price is counted in copper. */
    public static final Denom[] DENOMS = {
            new Denom("gold", 512, "lithiccoins:coin/bust/gold"),
            new Denom("silver", 64, "lithiccoins:coin/bust/silver"),
            new Denom("bronze", 8, "lithiccoins:coin/bust/bronze"),
            new Denom("copper", 1, "lithiccoins:coin/bust/copper"),
    };

    /**
     * Takes the metal from any coin style, so "lithiccoins:coin/bust/silver" and any other style
     * of silver both give the silver coin.
     */
    private static final Pattern COIN_ID = Pattern.compile(
            "^lithiccoins:coin/[a-z_]+/([a-z_]+)$");

    /** The coin this stack is, or null. Any coin style counts. */
    public static Denom denomOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        // Matches on the item's registry id as a string, so only the id decides the coin, not any
        // tags on the stack.
        return denomOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
    }

    /** The coin an item id is, or null. */
    public static Denom denomOf(String id) {
        Matcher m = COIN_ID.matcher(id);
        if (!m.matches()) return null;
        String metal = m.group(1);
        // A metal the pattern accepts but DENOMS does not list still yields null.
        for (Denom d : DENOMS) if (d.name().equals(metal)) return d;
        return null;
    }

    /** The coin by name, or null. */
    public static Denom byName(String name) {
        if (name == null) return null;
        // Lower-cased first, so "Gold" and "GOLD" both find gold.
        String n = name.toLowerCase();
        for (Denom d : DENOMS) if (d.name().equals(n)) return d;
        return null;
    }

    /** Is this stack coin at all. */
    public static boolean isCurrency(ItemStack stack) {
        return denomOf(stack) != null;
    }

    // ------------------------------------------------------------------
    // The purse.
    // ------------------------------------------------------------------

    /** What a player actually carries, in the smallest coin. */
    public static int purse(ServerPlayer p) {
        Inventory inv = p.m_150109_();
        int total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            Denom d = denomOf(s);
            // Each stack counts its value times its size. For example, 2 silver and 3 copper give
            // 131.
            if (d != null) total += d.value() * s.m_41613_();
        }
        return total;
    }

    /**
     * Takes {@code value} from the player's coins, smallest coins first,
     * and gives back change for any overpayment.
     *
     * Returns false untouched when the purse cannot carry the price.
     */
    public static boolean take(ServerPlayer p, int value) {
        if (value <= 0) return true;
        // Checked before anything is removed, so a false return leaves the inventory as it was.
        if (purse(p) < value) return false;

        Inventory inv = p.m_150109_();
        int owed = value;
        // Walks DENOMS backwards, copper first, so large coins are broken only when the small ones
        // run out.
        for (int tier = DENOMS.length - 1; tier >= 0 && owed > 0; tier--) {
            Denom d = DENOMS[tier];
            for (int i = 0; i < inv.m_6643_() && owed > 0; i++) {
                ItemStack s = inv.m_8020_(i);
                if (denomOf(s) != d) continue;
                // Rounds up, so a tier can overpay. For example, 10 owed with only bronze takes 2
                // bronze (16) and leaves owed at -6.
                int need = (owed + d.value() - 1) / d.value();
                int take = Math.min(need, s.m_41613_());
                if (take > 0) {
                    s.m_41774_(take);
                    if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                    // owed drops below zero only at the tier that overpaid, because each stack
                    // takes no more coins than are needed.
                    owed -= take * d.value();
                }
            }
        }
        if (owed > 0) {
            // purse() said there was enough and there wasn't; hand back what
            // was taken.
            Draroza.LOGGER.error("[Draroza] Coins.take underpaid by {} for a price of {} — refunding.",
                    owed, value);
            // value - owed is exactly what was removed, so this puts the player back where they
            // started.
            give(p, value - owed);
            return false;
        }
        // A negative owed is the overpayment, handed back in coin. For example, 3 copper and
        // bronze against 10 end at -1, and 1 copper comes back.
        if (owed < 0) give(p, -owed);   // change
        return true;
    }

    /**
     * Mints coin into a player's inventory, largest coins first; whatever
     * does not fit is dropped at the player.
     */
    public static void give(ServerPlayer p, int value) {
        int left = value;
        for (Denom d : DENOMS) {
            // Greedy split. For example, 600 is 1 gold (512), 1 silver (64), 3 bronze (24) and no
            // copper.
            int n = left / d.value();
            if (n <= 0) continue;
            left -= n * d.value();
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(d.mint()));
            if (item == null || item == Items.f_41852_) continue;
            while (n > 0) {
                // Splits the count into stacks no larger than m_41459_() allows.
                int stackSize = Math.min(n, item.m_41459_());
                ItemStack coins = new ItemStack(item, stackSize);
                // Coin that the inventory will not take goes to m_36176_ instead.
                if (!p.m_150109_().m_36054_(coins)) p.m_36176_(coins, false);
                n -= stackSize;
            }
        }
    }

    // ------------------------------------------------------------------
    // Debts.
    // ------------------------------------------------------------------

    /**
     * Pays a player coin: at once if online, otherwise it is booked in the
     * realm state and paid out at the next login.
     */
    public static void owe(MinecraftServer server,
                           RealmState st, UUID who, int value) {
        // A no-op on any null argument or a value of zero or less.
        if (server == null || st == null || who == null || value <= 0) return;
        ServerPlayer p = server.m_6846_().m_11259_(who);
        if (p != null) { give(p, value); return; }
        // Debts to the same player add up rather than replace each other.
        st.owedCoin.merge(who, value, Integer::sum);
        st.m_77762_();
    }

    /** Runs the treaty login hook, then pays out any coin booked for this player. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Runs before the payout.
        try { // a treaty failure must not stop the payout below
            if (p.m_20194_() != null) Treaty.onLogin(RealmState.get(p.m_20194_()), p);
        } catch (Throwable ignored) {}
        RealmState st = RealmState.get(p.f_8924_);
        // Removed before paying, so a booked debt is paid out once only.
        Integer owed = st.owedCoin.remove(p.m_20148_());
        if (owed == null || owed <= 0) return;
        give(p, owed);
        st.m_77762_();
        p.m_213846_(Component.m_237113_(
                "§6The herald settles what you were owed: §f" + format(owed) + "§6."));
    }

    /** A price said in coin, largest coins first. */
    public static String format(int value) {
        // Zero and negative values both read as "nothing".
        if (value <= 0) return "nothing";
        StringBuilder sb = new StringBuilder();
        int left = value;
        // Same greedy split as give. For example, 600 reads "1 gold, 1 silver, 3 bronze".
        for (Denom d : DENOMS) {
            int n = left / d.value();
            if (n <= 0) continue;
            left -= n * d.value();
            if (sb.length() > 0) sb.append(", ");
            sb.append(n).append(' ').append(d.name());
        }
        return sb.toString();
    }

    /** Value of {@code amount} coins of the named kind, or -1 if the name is not a coin. */
    public static int valueOf(int amount, String denomName) {
        Denom d = byName(denomName);
        // -1 marks a name that is no coin. For example, 3 "silver" gives 192.
        return d == null ? -1 : amount * d.value();
    }
}
