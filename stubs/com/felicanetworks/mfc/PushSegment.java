// Stand-in for the FeliCa library's PushSegment (com.felicanetworks.mfc is not served): what Felica.push sends.
package com.felicanetworks.mfc;

public abstract class PushSegment {
}
