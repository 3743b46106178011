/*
 * Fixed channel choice: always returns the PUBLISH_GP identifier.
 */
package com.obsatix.publish;

public class PublishImpl implements IPublishChannel {
    @Override
    public String getPublishChannel() {
        return IPublishChannel.PUBLISH_GP;
    }
}
