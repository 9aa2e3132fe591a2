/*
 * ConcurrentLinkedQueue under its own name, with no added behaviour.
 */
package com.pp.sdk.foundation.collection;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcurrentQueue<E> extends ConcurrentLinkedQueue<E> {
}
