/*
 * Event kinds a spawn condition counts, compared by equality when events are matched.
 */
package dev.calvizo.titans.conditions;

public enum ConditionType {
  DEFEAT,
  CAPTURE,
  KILL
}
