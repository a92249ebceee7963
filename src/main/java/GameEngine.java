/**
 * An empty GameUtil subclass: its inherited static fields are the very same fields, shared, not
 * copied.
 */
class GameEngine extends GameUtil {}
