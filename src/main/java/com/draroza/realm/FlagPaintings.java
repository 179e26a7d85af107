package com.draroza.realm;

import com.mojang.brigadier.context.CommandContext;
import com.draroza.Draroza;
import com.draroza.core.RealmState;

import immersive_paintings.cobalt.network.NetworkHandler;
import immersive_paintings.network.s2c.PaintingListMessage;
import immersive_paintings.resources.ByteImage;
import immersive_paintings.resources.Painting;
import immersive_paintings.resources.ServerPaintingManager;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Bridges realm flags to Betsy Ross and Immersive Paintings.
 *
 * Betsy Ross draws a flag onto standards, banners and flag blocks by its
 * identifier, written into the item. This class also registers the flag's
 * pixels with Immersive Paintings as a painting.
 *
 * Both addons are checked before either is touched, and every Immersive
 * Paintings call is wrapped in a catch that only logs the failure.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class FlagPaintings {

  private static final String AUTHOR = "[draroza]";
  /** Painting size in blocks. */
  private static final int BLOCKS_W = 3;
  private static final int BLOCKS_H = 2;

  private FlagPaintings() {}

  /** Both the canvas and the flagpole must be loaded, or there is nothing to do. */
  public static boolean present() {
    // Both addons are checked because fly needs Betsy Ross items and the painting calls need
    // Immersive Paintings.
    return ModList.get().isLoaded("immersive_paintings")
        && ModList.get().isLoaded("betsyross");
  }

  /** The painting id a realm's flag is filed under. */
  public static ResourceLocation id(String realmId) {
    // For realm id "north" this gives draroza:flag_north. The realm id must therefore be valid in
    // a resource path.
    return new ResourceLocation("draroza", "flag_" + realmId);
  }

  /** Draw a freshly raised flag into Immersive Paintings as well. */
  public static void raise(MinecraftServer server, String realmId, byte[] px) {
    // a flag is 46×30 palette indices
    if (!present() || px == null || px.length != Flags.SIZE) {
      return;
    }
    // Throwable rather than Exception, so linkage errors from the addon's classes are logged too
    // instead of crashing the caller.
    try {
      Ip.raise(server, id(realmId), px);
    } catch (Throwable t) {
      Draroza.LOGGER.error(
          "[flags] could not register the flag of {} with Immersive Paintings", realmId, t);
    }
  }

  /** Take a fallen realm's flag back down. */
  public static void lower(MinecraftServer server, String realmId) {
    if (!present() || server == null) {
      return;
    }
    try {
      Ip.lower(server, id(realmId));
    } catch (Throwable t) {
      Draroza.LOGGER.error("[flags] could not take down the flag of {}", realmId, t);
    }
  }

  /**
   * Once the server has started, registers every approved flag that
   * Immersive Paintings does not know yet.
   */
  @SubscribeEvent
  public static void onServerStarted(ServerStartedEvent event) {
    if (!present()) {
      return;
    }
    MinecraftServer server = event.getServer();
    Flags flags = Flags.get(server);
    // Only realms with an approved flag are restored. The known check keeps a painting that is
    // already registered from being registered and sent again.
    for (String id : RealmState.get(server).realms.keySet()) {
      byte[] px = flags.approved(id);
      if (px == null) {
        continue;
      }
      try {
        if (!Ip.known(id(id))) {
          Ip.raise(server, id(id), px);
        }
      } catch (Throwable t) {
        Draroza.LOGGER.error("[flags] could not restore the flag of {}", id, t);
      }
    }
  }

  // ---------------------------------------------------------------------
  // /realm flag fly
  // ---------------------------------------------------------------------

  /**
   * Sew the realm's flag onto what the player holds by writing the flag's
   * identifier into the held Betsy Ross item. Returns the line to show the
   * player; a success line starts with {@code §a}.
   */
  public static String fly(ServerPlayer player) {
    if (!present()) {
      return "§cThis server has no flags to fly (Betsy Ross is missing).";
    }
    RealmState rs = RealmState.get(player.f_8924_);
    Realm r = rs.realmOf(player.m_20148_());
    if (r == null) {
      return "§cYou are not in a realm.";
    }
    Flags flags = Flags.get(player.f_8924_);
    // Pending and absent flags get different replies so the player knows whether to wait or to ask
    // the crown.
    if (flags.approved(r.id) == null) {
      return flags.isPending(r.id)
          ? "§cYour realm's flag still waits on the heralds."
          : "§cYour realm has no flag yet. §7The crown raises one in the Chancery.";
    }
    ItemStack held = player.m_21205_();
    ResourceLocation item = ForgeRegistries.ITEMS.getKey(held.m_41720_());
    // Only items in the betsyross namespace can carry a flag id.
    if (item == null || !"betsyross".equals(item.m_135827_())) {
      return "§cHold a standard, a banner or a flag to embroider.";
    }
    String flag = id(r.id).toString();
    switch (item.m_135815_()) {
      case "flag_standard", "banner_standard", "armor_banner" -> held.m_41784_().m_128359_("FlagId", flag);
      case "flag_block" -> {
        // The id goes under BlockEntityTag so that it reaches the block entity when the block is
        // placed.
        CompoundTag bet = held.m_41698_("BlockEntityTag");
        bet.m_128359_("FlagId", flag);
      }
      default -> {
        return "§cHold a standard, a banner or a flag to embroider.";
      }
    }
    player.m_150109_().m_6596_();
    return "§a⚑ The flag of " + r.displayName + " is sewn onto your "
        + held.m_41786_().getString() + ".";
  }

  public static int flyCommand(CommandContext<CommandSourceStack> ctx) {
    ServerPlayer player = ctx.getSource().m_230896_();
    if (player == null) {
      return 0;
    }
    String r = fly(player);
    player.m_213846_(Component.m_237113_(r));
    // Success is read from the "§a" prefix that fly puts on its success line only.
    return r.startsWith("§a") ? 1 : 0;
  }

  @SubscribeEvent
  public static void onRegisterCommands(RegisterCommandsEvent event) {
    event.getDispatcher().register(
        Commands.m_82127_("realm")
            .then(Commands.m_82127_("flag")
                .then(Commands.m_82127_("fly").executes(FlagPaintings::flyCommand))));
  }

  // ---------------------------------------------------------------------
  // The one place Immersive Paintings' classes are named
  // ---------------------------------------------------------------------

  /**
   * Everything that names Immersive Paintings lives in here and is only
   * reached after {@link #present()} has answered yes.
   */
  private static final class Ip {

    /**
     * Reports only paintings registered on the server side.
     */
    static boolean known(ResourceLocation id) {
      return ServerPaintingManager.get().getCustomServerPaintings().containsKey(id);
    }

    static void raise(MinecraftServer server, ResourceLocation id, byte[] px) {
      // Same 46 × 30 grid as the length check in raise.
      ByteImage img = new ByteImage(Flags.W, Flags.H);
      for (int y = 0; y < Flags.H; y++) {
        for (int x = 0; x < Flags.W; x++) {
          // Row-major indexing: pixel (x=3, y=2) reads px[2*46+3] = px[95].
          int argb = Flags.PALETTE[px[y * Flags.W + x]];
          // Alpha is forced to 0xFF, so every pixel is opaque. 0xB22222 becomes r=178, g=34, b=34.
          img.setPixel(x, y,
              (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, 0xFF);
        }
      }
      Painting painting = new Painting(img, BLOCKS_W, BLOCKS_H, 16, "Realm flag", AUTHOR,
          false, true, false, UUID.randomUUID().toString().replace("-", ""));
      ServerPaintingManager.registerPainting(id, painting);
      // tell every online player about the new painting
      for (ServerPlayer player : server.m_6846_().m_11314_()) {
        NetworkHandler.sendToPlayer(new PaintingListMessage(id, painting), player);
      }
    }

    /** A null painting in the list message retracts it from the clients. */
    static void lower(MinecraftServer server, ResourceLocation id) {
      // Lowering an unknown id does nothing, so repeated calls send nothing to clients.
      if (!known(id)) {
        return;
      }
      ServerPaintingManager.deregisterPainting(id);
      for (ServerPlayer player : server.m_6846_().m_11314_()) {
        NetworkHandler.sendToPlayer(new PaintingListMessage(id, null), player);
      }
    }
  }
}
