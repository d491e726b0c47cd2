package org.evriren.license.shared;

import java.util.LinkedHashMap;

/**
 * Plan items by key, in the order they were put or read.
 */
public class PlanData extends LinkedHashMap<String, PlanItem> {
}
