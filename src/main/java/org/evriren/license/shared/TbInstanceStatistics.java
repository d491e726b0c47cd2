package org.evriren.license.shared;

import java.util.LinkedHashMap;

/**
 * Named counts that the caller's statistics service reports with an instance check.
 */
public class TbInstanceStatistics extends LinkedHashMap<String, Long> {
}
