/*
 * Has no fields; @Data gives it only equals, hashCode, toString and a no-argument constructor.
 */
package org.evriren.license.shared;

import lombok.Data;

@Data
public class SubscriptionData {
}
