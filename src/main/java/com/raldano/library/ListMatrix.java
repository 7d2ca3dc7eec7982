/*
 * Holds one matrix as a flat list of strings: item 0 is a header "rows cols" and the elements
 * follow row by row, so element (r, c) sits at (r-1)*cols+c. The element-wise operations build a
 * new ListMatrix and copy the header from this one. index, row and col convert between positions
 * and 1-based coordinates using the header's column count. saveMat and loadMat write and read
 * every item, header included, as a sequence of UTF strings in the app's private file storage.
 */
package com.raldano.library;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ListMatrix {
    private Context context;
    public ArrayList<String> valueMat; // 1st item "rows cols", then the elements row by row

    public ListMatrix(Context cont) {
        context=cont;
        valueMat=new ArrayList<String>();
    }


    public int SizeMat() {
        return valueMat.size();
    }


    public void NewMatnxm(int n, int m) {
        valueMat.clear();
        valueMat.add(String.valueOf(n) + " " + String.valueOf(m));  // Dimensions
        // All n*m elements start as "0", so a 2x3 matrix holds 7 items including the header.
        for(int i=1; i<=n*m; i=i+1) {
            valueMat.add("0");
        }
    }


    public void NewData() {
        valueMat.clear();
        // Only a header of "0" is stored, with no elements after it.
        valueMat.add(String.valueOf(0));  // Dimensions
    }


    public void loadMat(String file) throws IOException {
        String var;
        FileInputStream fis=context.openFileInput(file);
        DataInputStream dis=new DataInputStream(fis);
        try {
            // readUTF throws an EOFException, which is an IOException, at the end of the file;
            // that ends the loop and reaches the close calls. Items are appended, so any existing
            // contents stay ahead of the loaded ones.
            while (true) {
                var=dis.readUTF();
                valueMat.add(var);
            }
        } catch (IOException e) {
            dis.close();
            fis.close();

        }
    }


    public ListMatrix add(ListMatrix list2) {
        ListMatrix list3=new ListMatrix(context);
        list3.setOrAddItem(0, valueMat.get(0));
        // Walks this matrix's items and reads list2 at the same positions, so both need one
        // layout. Sums come back in double form, for example "2" plus "3" gives "5.0".
        for(int j=1; j<valueMat.size(); j=j+1) {
            String element=String.valueOf(Double.valueOf(valueMat.get(j))+Double.valueOf(list2.valueItem(j)));
            list3.setOrAddItem(j, element);
        }
        return list3;
    }


    public ListMatrix sub(ListMatrix list2) {
        ListMatrix list3=new ListMatrix(context);
        list3.setOrAddItem(0, valueMat.get(0));
        for(int j=1; j<valueMat.size(); j=j+1) {
            String element=String.valueOf(Double.valueOf(valueMat.get(j))-Double.valueOf(list2.valueItem(j)));
            list3.setOrAddItem(j, element);
        }
        return list3;
    }


    public ListMatrix multiply(double alfa) {
        ListMatrix list3=new ListMatrix(context);
        list3.setOrAddItem(0, valueMat.get(0));
        for(int j=1; j<valueMat.size(); j=j+1) {
            String element=String.valueOf(Double.valueOf(valueMat.get(j))*alfa);
            list3.setOrAddItem(j, element);
        }
        return list3;
    }


    public ListMatrix copy() {
        ListMatrix list3=new ListMatrix(context);
        list3.setOrAddItem(0, valueMat.get(0));
        for(int j=1; j<valueMat.size(); j=j+1) {
            String element=valueMat.get(j);
            list3.setOrAddItem(j, element);
        }
        return list3;
    }


    public int nRows() {
        // Reads the numbers on each side of the space in the header. For example, "3 4" gives 3
        // rows and 4 columns.
        return Integer.valueOf(valueMat.get(0).split(" ")[0]);
    }


    public int nCols() {
        return Integer.valueOf(valueMat.get(0).split(" ")[1]);
    }


    public void setOrAddItem(int index, String valor) {
        if(index<valueMat.size())
            valueMat.set(index, valor);
        else
            valueMat.add(valor);
    }


    public void setItem(int index, String valor) {
        valueMat.set(index, valor);
    }


    public String valueItem(int index) {
        return valueMat.get(index);
    }


    public int index(int row, int col) {
        // For a 3x4 matrix, row 2, column 3 gives 1*4+3 = 7; position 0 is the header.
        return (row-1)*nCols()+col;
    }


    public int row(int index) {
        // Integer division does the flooring: in a 3x4 matrix, position 7 gives (7-1)/4 = 1, so
        // row 2.
        return (int) (1+Math.floor((index-1)/nCols()));
    }


    public int col(int index) {
        // Positions that are multiples of the column count give 0 here and map to the last column,
        // so position 8 in a 4-column matrix is column 4.
        int column=index%nCols();
        if(column==0)
            column=nCols();
        return column;
    }


    /**
     * Writes every item, header included, with writeUTF, which is the format loadMat reads.
     * MODE_PRIVATE replaces any existing file, and the file is closed even when a write fails.
     */
    public void saveMat(String file) throws IOException {
        String var;
        FileOutputStream fos=context.openFileOutput(file, Context.MODE_PRIVATE);
        DataOutputStream dos=new DataOutputStream(fos);
        try {
            for(int i=0; i<valueMat.size(); i=i+1) {
                var=valueMat.get(i);
                dos.writeUTF(var);
            }
        } finally {
            dos.close();
            fos.close();
        }
    }
}
