// Stand-in for the Betsy Ross mod: rbasamoyai.betsyross.network.ServerboundModifyFlagBlockPacket (only what Draroza calls).
package rbasamoyai.betsyross.network;

public class ServerboundModifyFlagBlockPacket {
}
