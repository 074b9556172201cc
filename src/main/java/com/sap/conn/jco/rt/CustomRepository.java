/*
 * Creates a named BasicRepository with its second constructor argument set to true and adds
 * nothing else.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoCustomRepository;

/**
 * A repository that the application fills itself; it has no destination to query.
 */
public class CustomRepository extends BasicRepository implements JCoCustomRepository
{
    public CustomRepository(String name)
    {
        super(name, true);
    }
}
