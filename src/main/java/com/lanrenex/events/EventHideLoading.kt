/*
 * An empty class with no state; only its type carries meaning.
 */
package com.lanrenex.events

class EventHideLoading
