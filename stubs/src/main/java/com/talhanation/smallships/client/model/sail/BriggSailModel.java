// Stand-in for the Small Ships mod: com.talhanation.smallships.client.model.sail.BriggSailModel (only what Draroza calls).
package com.talhanation.smallships.client.model.sail;

/** A sail or banner model; nothing is drawn, so it holds no parts. */
public class BriggSailModel {
}
