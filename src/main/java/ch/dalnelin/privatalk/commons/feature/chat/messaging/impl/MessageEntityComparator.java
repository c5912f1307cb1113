/*
 * Orders MessageEntity objects by their dateCreated values, ascending unless setOrder selects
 * DESC. The comparator is mutable, so any criteria or order set through the setters applies to
 * every later compare call.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.impl;

import ch.dalnelin.privatalk.commons.data.MessageEntity;

import java.util.Comparator;

public class MessageEntityComparator implements Comparator<MessageEntity> {

    public enum Criteria {

        LAST_MESSAGE_TIME;
    }

    public enum Order {

        ASC,
        DESC;
    }

    private Order order = Order.ASC;
    private Criteria criteria = Criteria.LAST_MESSAGE_TIME;

    @Override
    public int compare(MessageEntity leftMessageEntity, MessageEntity rightMessageEntity) {

        int result = 0;

        // If either entity is null, the result stays 0, so a null compares equal to anything.
        if (leftMessageEntity != null && rightMessageEntity != null) {

            if (criteria == Criteria.LAST_MESSAGE_TIME) {

                result = leftMessageEntity.dateCreated.compareTo(rightMessageEntity.dateCreated);

            } else {

                // Only reached when criteria is null, because LAST_MESSAGE_TIME is the enum's only
                // value.
                result = leftMessageEntity.getId().compareTo(rightMessageEntity.getId());
            }
        }

        if (order == Order.DESC) {

            // DESC negates the result: -1 (left created earlier) becomes 1, so newer messages sort
            // first.
            result *= -1;
        }

        return result;
    }

    public void setCriteria(Criteria criteria) {

        this.criteria = criteria;
    }

    public void setOrder(Order order) {

        this.order = order;
    }
}
