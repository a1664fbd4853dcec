package cn.com.cydanex.ia.message.encrypt;

import java.util.Arrays;

/* Hashing context */
class LSW_CTX {

	int[] Numblocks = new int[2];

	/* Message block array */
	int[] Mblock = new int[16];

	/* Output buffer */
	int[] H = new int[8];

	int Tailbits;

	/* # of bytes in Mblock */
	int Numbytes;

	int Hashblock;
	
	public void reset(){
    	this.Tailbits = 0;
    	this.Numbytes = 0;
    	this.Hashblock = 0;
    	
    	Arrays.fill(this.Numblocks, 0);
    	Arrays.fill(this.Mblock, 0);
    	Arrays.fill(this.H, 0);
    }
}
