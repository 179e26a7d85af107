// Stand-in for the Small Ships mod: com.talhanation.smallships.client.model.sail.BriggSailModel (only what Draroza calls).
package com.talhanation.smallships.client.model.sail;

public class BriggSailModel {
}
