package com.salesforce.marketingcloud.messages;

/**
 * The base of the messages the library receives, such as GeofenceMessage.
 */
public abstract class Message {
}
