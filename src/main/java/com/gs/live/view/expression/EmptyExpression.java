/*
 * Declares an empty class with no fields, methods or explicit constructors.
 */
package com.gs.live.view.expression;

public class EmptyExpression{
}
