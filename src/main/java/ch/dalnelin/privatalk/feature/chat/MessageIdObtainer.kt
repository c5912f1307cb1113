/*
 * Supplies a MessageEntity's id as its key, using 0 when the id is null.
 */
package ch.dalnelin.privatalk.feature.chat

import ch.dalnelin.privatalk.commons.data.MessageEntity

import com.dalrovia.commons.obtain.ObtainParametrized

class MessageIdObtainer : ObtainParametrized<Long, MessageEntity> {

    override fun obtain(param: MessageEntity): Long {

        return param.id ?: 0L
    }
}
