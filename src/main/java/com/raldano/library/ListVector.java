/*
 * Holds one vector as a list of strings whose item 0 is the dimension and whose components follow
 * from item 1. add, sub, mult and copy work over every component and return a new ListVector that
 * copies this one's dimension. cross, norm and dotP use components 1 to 3 only, parsing each
 * through valueItem2. saveVec and loadVec store and read every item, dimension included, as UTF
 * strings in the app's private file storage.
 */
package com.raldano.library;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ListVector {
    private Context context;
    public ArrayList<String> valueVec; //dimension, then x, y, z

    public ListVector(Context cont) {
        context=cont;
        valueVec=new ArrayList<String>();
    }


    public int SizeVec() {
        return valueVec.size();
    }


    public void NewVector (int dim) {
        valueVec.clear();
        valueVec.add(String.valueOf(dim));  // Dimensions
        // Every component starts as "0".
        for(int i=1; i<=dim; i=i+1) {
            valueVec.add("0");
        }
    }


    public void loadVec(String file) throws IOException {
        String var;
        FileInputStream fis=context.openFileInput(file);
        DataInputStream dis=new DataInputStream(fis);
        try {
            // The loop ends when readUTF reaches the end of the file and throws an EOFException;
            // loaded items are appended after anything already held.
            while (true) {
                var=dis.readUTF();
                valueVec.add(var);
            }
        } catch (IOException e) {
            dis.close();
            fis.close();

        }
    }


    public ListVector add(ListVector list2) {
        ListVector list3=new ListVector(context);
        list3.setOrAddItem(0, valueVec.get(0));
        // Reads list2 at the same positions as this vector's items, so list2 needs at least as
        // many items.
        for(int j=1; j<valueVec.size(); j=j+1) {
            String element=String.valueOf(Double.valueOf(valueVec.get(j))+Double.valueOf(list2.valueItem(j)));
            list3.setOrAddItem(j, element);
        }
        return list3;
    }


    public ListVector sub(ListVector list2) {
        ListVector list3=new ListVector(context);
        list3.setOrAddItem(0, valueVec.get(0));
        for(int j=1; j<valueVec.size(); j=j+1) {
            String element=String.valueOf(Double.valueOf(valueVec.get(j))-Double.valueOf(list2.valueItem(j)));
            list3.setOrAddItem(j, element);
        }
        return list3;
    }


    public ListVector cross(ListVector list2) {  //Cross product between vectors
        ListVector list3=new ListVector(context);
        // The result keeps this vector's dimension string. For (1,0,0) and (0,1,0) the three terms
        // below give 0, 0 and 1, so the result is (0,0,1).
        list3.setOrAddItem(0, valueVec.get(0));
        Double element=valueItem2(2)*list2.valueItem2(3)-valueItem2(3)*list2.valueItem2(2);  //i
        list3.setOrAddItem(1, String.valueOf(element));
        element=valueItem2(3)*list2.valueItem2(1)-valueItem2(1)*list2.valueItem2(3);  //j
        list3.setOrAddItem(2, String.valueOf(element));
        element=valueItem2(1)*list2.valueItem2(2)-valueItem2(2)*list2.valueItem2(1);  //k
        list3.setOrAddItem(3, String.valueOf(element));
        return list3;
    }


    public ListVector mult(double alfa) {
        ListVector list3=new ListVector(context);
        list3.setOrAddItem(0, valueVec.get(0));
        for(int j=1; j<valueVec.size(); j=j+1) {
            String element=String.valueOf(Double.valueOf(valueVec.get(j))*alfa);
            list3.setOrAddItem(j, element);
        }
        return list3;
    }


    public ListVector copy() {
        ListVector list3=new ListVector(context);
        list3.setOrAddItem(0, valueVec.get(0));
        for(int j=1; j<valueVec.size(); j=j+1) {
            String element=valueVec.get(j);
            list3.setOrAddItem(j, element);
        }
        return list3;
    }


    public double norm() { //Norm of a Vector
        // For (3,4,0) the sum of squares is 25 and the norm is 5.
        double sumSq=Math.pow(valueItem2(1), 2)+Math.pow(valueItem2(2), 2)+Math.pow(valueItem2(3), 2);
        return Math.sqrt(sumSq);
    }


    public double dotP(ListVector list2) { //Dot product between vectors
        // Sums the products of components 1 to 3, for example (1,2,3) and (4,5,6) give 4+10+18 =
        // 32.
        double dotp=valueItem2(1)*list2.valueItem2(1)+valueItem2(2)*list2.valueItem2(2);
        return dotp+valueItem2(3)*list2.valueItem2(3);
    }


    public void setOrAddItem(int index, String valor) {
        // Overwrites an existing position or appends; an index past the end still appends at the
        // end, so callers fill new positions in order.
        if(index<valueVec.size())
            valueVec.set(index, valor);
        else
            valueVec.add(valor);
    }


    public void setItem(int index, String valor) {
        valueVec.set(index, valor);
    }


    public String valueItem(int index) {
        return valueVec.get(index);
    }


    Double valueItem2(int index) {
        return Double.valueOf(valueVec.get(index));
    }


    public void saveVec(String file) throws IOException {
        String var;
        FileOutputStream fos=context.openFileOutput(file, Context.MODE_PRIVATE);
        DataOutputStream dos=new DataOutputStream(fos);
        try {
            for(int i=0; i<valueVec.size(); i=i+1) {
                var=valueVec.get(i);
                dos.writeUTF(var);
            }
        } finally {
            dos.close();
            fos.close();
        }
    }
}
