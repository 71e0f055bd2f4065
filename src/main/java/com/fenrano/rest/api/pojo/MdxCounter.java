/*
 * Carries an MDX string together with counters for square brackets, curly brackets and parentheses
 * and a flag, all starting at zero or false.
 */
package com.fenrano.rest.api.pojo;

public class MdxCounter {

    public MdxCounter(String mdx){
        Mdx = mdx;
    }

    public int SquareBracketCounter = 0;
    public int CurlyBracketCounter = 0;
    public int ParenthesisCounter = 0;
    public boolean NewParameterStart = false;
    public String Mdx;

    /**
     * Clears Mdx to null as well as the counters, so after a reset the object holds no text until
     * Mdx is set again.
     */
    public void resetCounter(){
        SquareBracketCounter = 0;
        CurlyBracketCounter = 0;
        ParenthesisCounter = 0;
        Mdx = null;
        NewParameterStart = false;
    }

    @Override
    public String toString() {
        return "MdxCounter [SquareBracketCounter=" + SquareBracketCounter + ", CurlyBracketCounter=" + CurlyBracketCounter + ", ParenthesisCounter="
                + ParenthesisCounter + ", NewParameterStart=" + NewParameterStart + ", Mdx=" + Mdx + "]";
    }

}
