package com.valvalix.mean;

/**
 * The offers wall's log, written through QuMiLog.
 */
public class QuMiOfLog extends QuMiLog {
}
