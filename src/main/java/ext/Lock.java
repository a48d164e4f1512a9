package ext;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A re-entrant lock, held by the thread that takes it. Subclassed as process-wide singletons
 * (DB.Lock guards the user's database).
 */
public class Lock extends ReentrantLock {
}
