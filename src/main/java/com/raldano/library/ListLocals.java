/*
 * Keeps a symbol table of named scalar locals and fixed-size vectors, each value held as a string
 * that starts as "NaN". Scalars live in two parallel lists of names and values. Every vector's
 * elements sit back to back in one shared list, found through parallel lists of name, start offset
 * and length. A name may be declared only once across scalars and vectors. searchLocal records the
 * found position in indexV, which valueLocal then reads, so a lookup must come before that read.
 */
package com.raldano.library;

import java.util.ArrayList;

import org.apache.commons.math3.complex.Complex;

public class ListLocals {
    private ArrayList<String> listaLocal=new ArrayList<String>();
    private ArrayList<String> valueLocal=new ArrayList<String>();
    private ArrayList<String> listaVector=new ArrayList<String>();
    private ArrayList<Integer> indexVector=new ArrayList<Integer>();
    private ArrayList<Integer> sizeVector=new ArrayList<Integer>();
    private ArrayList<String> valueVector=new ArrayList<String>();

    /**
     * Overwritten by each searchLocal call and set to -1 when the name was not found; valueLocal
     * reads it.
     */
    public int indexV; // index of single local variable


    public boolean searchLocal(String nvar) {
        indexV=listaLocal.indexOf(nvar);
        return indexV!=-1;  //Returns true if local variable declared
    }


    public boolean searchVector(String nvar) {
        return listaVector.indexOf(nvar)!=-1;  //Returns true if vector declared
    }


    public boolean newLocal(String nvar) {
        boolean retval=true; //Default value
        int index=listaLocal.indexOf(nvar);
        int index2=listaVector.indexOf(nvar);
        // Checking both lists keeps one name from being both a scalar and a vector.
        if(index==-1 && index2==-1) {
            listaLocal.add(nvar);
            valueLocal.add("NaN");
        }
        else
            retval=false;  //error
        return retval;
    }


    public char newVector(String nvar, String size) {
        char retval=' '; //Default value
        int sz=0;
        try {
            // A size that does not parse leaves sz at 0, which the range check below then rejects.
            sz=Integer.valueOf(size);
        }catch(Exception e) {}
        if(sz>50 || sz<2)
            retval='\u03b5'; //error, invalid vector size
        else {
            int index=listaVector.indexOf(nvar);
            int index2=listaLocal.indexOf(nvar);
            if(index!=-1 || index2!=-1)
                retval='\u03b4'; //error, vector or local var already declared
            else {
                // The new vector starts right after the elements already stored. For example, with
                // 248 elements stored, a size of 3 would end at 251, over the 250 limit, so it is
                // refused.
                int offset=valueVector.size();
                if((offset+sz)>250)
                    retval='\u03b6'; //no more memory available
                else {
                    listaVector.add(nvar);
                    indexVector.add(offset);
                    sizeVector.add(sz);
                    for(int i=1; i<=sz; i=i+1) {
                        valueVector.add("NaN");
                    }
                }
            }
        }
        return retval;
    }


    public boolean setLocal(String nvar, String valor) {
        boolean retval=true; //Default value
        int index=listaLocal.indexOf(nvar);
        if(index!=-1) {
            valueLocal.set(index, valor);
        }
        else
            retval=false;  //error
        return retval;
    }


    public String setgetVector(String nindex, String nvar, boolean realmode, boolean readmode, String valor) {
        String retval="0"; //Default value
        double dvalue=0;
        int coor;
        Complex cvalue=new Complex(0, 0);
        if(realmode)
            dvalue=Evaluador.conv2real(nindex);  //conversion exp to number
        else
            cvalue=Evaluador.conv2complex(nindex);  //conversion exp to complex number
        // A complex index passes only when its imaginary part is exactly zero; its real part is
        // then used as in real mode.
        if((!realmode) && (cvalue.getImaginary()!=0))
            retval="\u03be";  //error, non-real number
        else {
            if(!realmode)
                dvalue=cvalue.getReal();
            // The index must be a whole number from 1 up, so 2.0 is accepted while 2.5 or 0 are
            // rejected.
            if(dvalue<1 || (Math.floor(dvalue)!=dvalue))
                retval="\u03be";  //error, invalid index
            else {
                coor = (int) dvalue;
                int index = listaVector.indexOf(nvar);
                if (index != -1) {
                    if (coor > sizeVector.get(index))
                        retval="\u03be";  //error, index out of range
                    else {
                        // Elements are 1-based inside each vector: with a start offset of 5,
                        // element 2 is slot 6 of the shared list. A successful write returns the
                        // default "0".
                        if (readmode)
                            retval = valueVector.get(indexVector.get(index)+coor-1);
                        else {
                            valueVector.set(indexVector.get(index)+coor-1, valor);
                        }
                    }
                }
                else
                    retval="m";  //error, vector not declared
            }
        }
        return retval;
    }


    public String valueLocal() {
        String retval="0"; //local variable not declared
        // Returns the value found by the last searchLocal; after a failed search it gives "0".
        if(indexV!=-1)
            retval=valueLocal.get(indexV);
        return retval;
    }

}
