// Stand-in for TerraFirmaCraft: net.dries007.tfc.common.capabilities.food.IFood (only what Draroza calls).
package net.dries007.tfc.common.capabilities.food;

import java.util.List;

/** A food stack's data: when it was made, and the traits (preservations) it carries, by id. */
public interface IFood {

    long getCreationDate();

    List<String> getTraits();
}
