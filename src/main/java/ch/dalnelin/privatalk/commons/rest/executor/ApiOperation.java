/*
 * Pairs a caller-supplied UUID with an ApiFunction and defines equality and hashing over both, so
 * operations can be compared or used as keys.
 */
package ch.dalnelin.privatalk.commons.rest.executor;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.UUID;

public class ApiOperation {

    private final UUID identifier;

    private final ApiFunction function;

    public ApiOperation(UUID identifier, ApiFunction function) {

        this.identifier = identifier;
        this.function = function;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;
        }

        if (!(obj instanceof ApiOperation)) {

            return false;
        }

        ApiOperation that = (ApiOperation) obj;

        // Identifier is compared by value, function by reference, so both sides must hold the same
        // ApiFunction instance.
        return this.getIdentifier().equals(that.getIdentifier()) && this.getFunction() == that.getFunction();
    }

    public ApiFunction getFunction() {

        return function;
    }

    public UUID getIdentifier() {

        return identifier;
    }

    @Override
    public int hashCode() {

        // Stays consistent with equals because ApiFunction hashes by identity.
        return Objects.hash(getIdentifier(), getFunction());
    }

    @NonNull
    @Override
    public String toString() {

        return "ApiOperation{" +
                "identifier=" + identifier +
                ", function=" + function +
                '}';
    }
}
