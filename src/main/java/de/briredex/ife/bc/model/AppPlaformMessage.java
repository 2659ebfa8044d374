/*
 * Plain data holder for a platform message: timestamps, path, recipients, id, acknowledge request
 * and key-value properties.
 */
package de.briredex.ife.bc.model;

import java.util.List;

public class AppPlaformMessage {

    public String CreatorTimestamp;

    public String MessagePath;

    public List<KeyValuePair> Properties;

    public String Recipients;

    public String ID;

    public String AcknowledgeRequest;

    public String ReceiverTimestamp;
}
