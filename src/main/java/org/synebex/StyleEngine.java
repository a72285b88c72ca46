package org.synebex;

/**
 * Owner of StringConstants and BackgroundTask.
 */
class StyleEngine {
}
