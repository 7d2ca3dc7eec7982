package com.raldano.library;

import android.content.Context;

public class Matrix {

    private Context context;
	
	public Matrix(Context cont) {
		context=cont;
	}
	
	
	/**
	 * Uses cofactor expansion, whose cost grows factorially with size.
	 */
	public double determinant(ListMatrix lista) { // Matrix determinant. No error control.
		double[][] mat1=lista2matnxm(lista);
		return computedet(mat1);
	}
	
	double[][] lista2matnxm(ListMatrix lista) {
		double[][] matrix = new double[lista.nRows()][lista.nCols()];
		for(int i=0; i<lista.nRows(); i=i+1) {
			for(int j=0; j<lista.nCols(); j=j+1) {
				String s=lista.valueItem(lista.index(i+1, j+1));
				matrix[i][j]=Double.valueOf(s);
			}
		}
		return matrix;
	}
	
	double computedet(double[][] mat) {
        int size = mat.length; // square matrix. Returns number of rows
        double res=0;

        // A 1x1 matrix ends the recursion, and the empty minor of one counts 1, so the inverse
        // of [a] is [1/a]. Larger ones expand along row 0 with signs +, -, +, ...
        if (size <= 1)             // Non-recursive case
            res = (size == 0) ? 1 : mat[0][0];
        else {      // Recursive case
            // Iterate over all columns of the 1st row
            for (int j=0; j<size; j++) 
				res+=Math.pow(-1, (1+(j+1))) * computedet(minor(mat, 0, j)) * mat[0][j];
            }
        return res;
    }
	
	double[][] minor(double[][] mat, int row, int col) {
        int size = mat.length; // Square matrix. Return the number of rows(size)
		double[][] min = new double[size-1][size-1]; // minor square
        for(int i=0; i<size; i++) {
            for(int j=0; j<size; j++) {
				// Rows and columns after the removed ones shift down by one.
				if(i!=row&&j!=col)
					min[(i>row)?i-1:i][(j>col)?j-1:j]=mat[i][j]; // minor between indexes row & col of a square
			}
        }
        return min;
    }
	
	public ListMatrix multiply(ListMatrix lista, ListMatrix lista2) {
		double[][] mat1=lista2matnxm(lista);
		double[][] mat2=lista2matnxm(lista2);	 // No check of consistence
		// The result takes its row count from lista and its column count from lista2. k runs over
		// lista's columns.
		double[][] mat3 = new double[lista.nRows()][lista2.nCols()];
        for (int i = 0; i < lista.nRows(); i++) { 
            for (int j = 0; j < lista2.nCols(); j++) { 
            mat3[i][j] = 0; 
               for (int k = 0; k < lista.nCols(); k++) 
                  mat3[i][j] += mat1[i][k]*mat2[k][j];
            }
		}
        return matnxm2lista(mat3);
	}
	
	public ListMatrix transpose(ListMatrix lista) {
		double[][] mat1=lista2matnxm(lista);
        double[][] mat2 = new double[lista.nCols()][lista.nRows()];
        for (int i = 0; i < lista.nRows(); i++)
            for (int j = 0; j < lista.nCols(); j++)
               mat2[j][i] = mat1[i][j];
			return matnxm2lista(mat2);
    }
	
	public ListMatrix inverse(ListMatrix lista) {
		int size = lista.nRows(); // Square matrix. Return the number of rows(size)
		double[][] mat1=lista2matnxm(lista);
        // mat2 is the transpose, so its minor at (i,j) is the original minor at (j,i). This makes
        // mat3 the adjugate divided by det. A det of 0 gives infinite or NaN entries.
        double[][] mat2 = new double[size][size];
        for (int i = 0; i < size; i++)
            for (int j = 0; j < size; j++)
               mat2[j][i] = mat1[i][j];
				
		double det=computedet(mat1); //Calculate inverse with adjoint method
		double[][] mat3 = new double[size][size]; // adjoint square
        for(int i=0; i<size; i++) {
            for(int j=0; j<size; j++) {
				mat3[i][j]=Math.pow(-1, (1+(i+1))+(1+(j+1))) * computedet(minor(mat2, i, j))/det;
			}
        }
		return matnxm2lista(mat3);
	}
	
	/**
	 * Writes the same "rows cols" header format that ListMatrix reads. mat needs at least one row.
	 */
	ListMatrix matnxm2lista(double[][] mat) {
		ListMatrix listaMat=new ListMatrix(context);
		int rows=mat.length, cols=mat[0].length;
		listaMat.valueMat.clear();
		listaMat.valueMat.add(String.valueOf(rows)+" "+ String.valueOf(cols));  // Dimensions of matrix in first row
		for(int i=0; i<rows; i=i+1) {
            for(int j=0; j<cols; j=j+1)
                listaMat.valueMat.add(String.valueOf(mat[i][j]));
        }
		return listaMat;
	}
	
	public double[] solve(ListMatrix lista, ListMatrix lista2) { // Solve Ax=b. No error control.
		double[][] mat1=lista2matnxm(lista);
		double[] b=lista2matnx1(lista2);
		// Each x[i] is det(A with column i replaced by b) / det(A). For example, A=[[2,0],[0,4]]
		// and b=[2,8] give x=[1,2].
		double det=computedet(mat1); //Solve with Cramer's rule
		int size=mat1.length;
		double[][] mat; // submatrix
		double[] x = new double[size];
		for (int i = 0; i < size; i++) {
			// matcol builds a fresh matrix each time, so mat1 stays unchanged across iterations.
			mat=matcol(i, mat1, b); // substitution of the column i by vector b 
			x[i]=computedet(mat)/det;
		}
		return x;
	}
	
	/**
	 * Reads the first nRows items after the header, treating b as a single column.
	 */
	double[] lista2matnx1(ListMatrix lista) {
		double[] matrix = new double[lista.nRows()];
		for(int j=0; j<lista.nRows(); j=j+1) {
			String s=lista.valueItem(j+1);
			matrix[j]=Double.valueOf(s);
        }
		return matrix;
	}
	
	double[][] matcol(int col, double[][] mat1, double[] x) {
		int size = mat1.length; // square matrix. Returns number of rows
		double[][] mat = new double[size][size]; // square
        for(int i=0; i<size; i++) {
            for(int j=0; j<size; j++) {
				if(j==col)
					mat[i][j]=x[i];
				else
					mat[i][j]=mat1[i][j];
			}
        }
        return mat;
    }
	
}
