// Stand-in for the FeliCa library's BlockList (com.felicanetworks.mfc is not served): the blocks one read asks for.
package com.felicanetworks.mfc;

import java.util.ArrayList;

public class BlockList extends ArrayList<Block> {
}
