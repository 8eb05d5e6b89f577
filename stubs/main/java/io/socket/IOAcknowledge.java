/*
 * Stand-in (stubs/) for the old io.socket client API that CoreService was written against; no
 * registry serves it. The acknowledgement handed to a callback; CoreService calls none of it.
 */
package io.socket;

/**
 * Declares no method in this stub, unlike the io.socket client library, whose IOAcknowledge
 * declares ack(Object... args).
 */
public interface IOAcknowledge {
}
