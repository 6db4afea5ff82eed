/*
 * Declares an empty internal class, visible only within this module, with no members.
 */
package br.com.brivolia.api

internal /* synthetic */ class PingResponseExternalSyntheticBackport0 {
}
