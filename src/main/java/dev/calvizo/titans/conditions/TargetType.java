/*
 * Ways a condition filters counted events: any event, species, type name, legendary flag or boss
 * flag.
 */
package dev.calvizo.titans.conditions;

public enum TargetType {
  ANY, SPECIES, TYPE, LEGENDARY, BOSS
}
