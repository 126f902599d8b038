/*
 * Declares an empty public final class in the plugin package, with no members.
 */
package es.welrivan.evnomex.plugin;

public final class WelrivanEvnomexPlugin$$ExternalSyntheticBackport0 {}
