/*
 * Holds the root expressions of a Live View and four EmptyExpression placeholders.
 * LiveTreeContentProvider shows getInput's list as the top-level rows, with the roots first and
 * the placeholders after them.
 */
package com.gs.live.view.expression;

import java.util.ArrayList;
import java.util.List;

public class LiveInput{
    public List<ExpressionNode> rootExprList;
    public List<EmptyExpression> EmptyExprList;
    public LiveInput(List<ExpressionNode> aRootExprList){
        this.rootExprList = aRootExprList;
        this.EmptyExprList = new ArrayList<>();
        this.EmptyExprList.add(new EmptyExpression());
        this.EmptyExprList.add(new EmptyExpression());
        this.EmptyExprList.add(new EmptyExpression());
        this.EmptyExprList.add(new EmptyExpression());
    }
    /**
     * Each call builds a new list, so callers can change it without affecting either stored list.
     */
    List getInput() {
        List list = new ArrayList();
        list.addAll(this.rootExprList);
        list.addAll(this.EmptyExprList);
        return list;
    }
}
