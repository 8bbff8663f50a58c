/*
 * Wraps each driver consistency level in a local constant and resolves names without regard to
 * case.
 */
package com.talrazo.cassandra.query;

import com.datastax.oss.driver.api.core.ConsistencyLevel;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public enum Consistency {
    THREE(ConsistencyLevel.THREE),
    TWO(ConsistencyLevel.TWO),
    SERIAL(ConsistencyLevel.SERIAL),
    LOCAL_QUORUM(ConsistencyLevel.LOCAL_QUORUM),
    LOCAL_ONE(ConsistencyLevel.LOCAL_ONE),
    ONE(ConsistencyLevel.ONE),
    ALL(ConsistencyLevel.ALL),
    ANY(ConsistencyLevel.ANY),
    EACH_QUORUM(ConsistencyLevel.EACH_QUORUM),
    QUORUM(ConsistencyLevel.QUORUM),
    LOCAL_SERIAL(ConsistencyLevel.LOCAL_SERIAL),
    ;

    private ConsistencyLevel consistency;

    Consistency(ConsistencyLevel consistencyLevel) {
        this.consistency = consistencyLevel;
    }

    /**
     * Keys are the upper-cased constant names; toMap would throw on a duplicate key, but enum
     * names are unique.
     */
    private static final Map<String, Consistency> LOOKUP =
            Arrays.stream(Consistency.values())
                    .collect(Collectors.toMap( c -> c.name().toUpperCase(Locale.ROOT),  c -> c ));

    public ConsistencyLevel getConsistency() {
        return consistency;
    }

    /**
     * Trims and upper-cases the input, so " local_quorum " gives LOCAL_QUORUM. An unknown name
     * returns null, and a null name throws NullPointerException.
     */
    public static Consistency from(String name) {
        return LOOKUP.get(name.trim().toUpperCase(Locale.ROOT));
    }
}
