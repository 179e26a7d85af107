// Stand-in for the Betsy Ross mod: rbasamoyai.betsyross.crafting.EmbroideryTableBlock (only what Draroza calls).
package rbasamoyai.betsyross.crafting;

public class EmbroideryTableBlock {
}
