/*
 * Lists the analytics providers that the manager can keep in its list.
 */
package net.rensatix.analyticsManager

enum class PSAnalyticsProvider{
    Firebase
}
