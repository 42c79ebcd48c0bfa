package oracle.jms;

/**
 * The generic message as the queue holds it, for queues that take every kind of message; of
 * those, this provider sends text only, so it has the attributes of the text message container.
 */
class AQjmsGenMessage_C extends AQjmsTextMessage_C
{
}
