/**
 * Adds nothing to GameUtil, so all its static fields and helpers are reached through this name.
 */
class Engine extends GameUtil {}
