// Stand-in for the FeliCa library's Data (com.felicanetworks.mfc is not served): what a read returns per block.
package com.felicanetworks.mfc;

public abstract class Data {
}
