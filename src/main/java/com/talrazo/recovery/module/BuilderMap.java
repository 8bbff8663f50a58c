package com.talrazo.recovery.module;

import java.util.HashMap;

/**
 * A plain map that RecoveryUtil keeps; nothing reads it yet.
 */
public class BuilderMap extends HashMap<String, Object> {
}
