/*
 * Stores rows of integers in a named MIDP record store, one row per record, packing each integer
 * into five base-128 bytes. One store is kept open and reused while calls name the same store
 * (names compared ignoring case), and naming another store closes the open one first. Each public
 * method opens the store itself, so callers only pass the name and call closeStore when done.
 * Record ids serve as row numbers starting at 1.
 */
package iec.dancingobaby;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 得分记录文件类
 */
public final class ScoreStore
{


    /**
     * Holds the store last returned by openStore; every public method except closeStore assigns
     * it.
     */
    private RecordStore store;
    private String currentName="";
    /**
     * base and recordSize fix the encoding: 128^5 = 2^35 exceeds the int range, so any
     * non-negative int fits in five bytes, each in 0..127 and so non-negative as a Java byte.
     */
    private int base=128;
    private int recordSize=5;
    
    ScoreStore(){
    	
    }
    
    private RecordStore openStore(String recordName){
        // The cached store is returned only when the name matches currentName; closeStore clears
        // currentName, so a later call reopens. The true argument creates the store if it is
        // absent, and on failure null is returned.
        if (recordName.equalsIgnoreCase(currentName))
           return store;
       else{
           closeStore();
           RecordStore rs = null;
           try{
               rs = RecordStore.openRecordStore(recordName, true);
               currentName=recordName;
           
           } catch (RecordStoreFullException e1) {
               e1.printStackTrace();
           } catch (RecordStoreNotFoundException e1) {
               e1.printStackTrace();
           } catch (RecordStoreException e1) {
               e1.printStackTrace();
           }
           
           return rs;
       }
   }
   
   public final void closeStore(){
       if (store!=null){
           try{
               store.closeRecordStore();
               currentName="";
           } catch (RecordStoreNotOpenException e1) {
               e1.printStackTrace();
           } catch (RecordStoreException e1) {
               e1.printStackTrace();
           }
       }
       
   }
   
  /**
   * 是否存在记录文件
   * @return boolean
   */
   public final boolean hasRecords(String recordName){
       store=openStore(recordName);
       try {
           // A store with zero records counts as having none.
           if(store.getNumRecords()<=0)
               return false;
      } catch (RecordStoreNotOpenException e) {
          e.printStackTrace();
          return false;
      }
      return true;
   }
   
   /**
    * 从字节数组的指定位置解析出一个数值
    */
   private int decodeValue(byte[] buffer,int start){
	   
       int v = 0, base = 1;
       for (int j = 0; j < recordSize; j++){
           // Bytes are read least significant first: 44,2,0,0,0 give 44 + 2*128 = 300.
           v += buffer[start + j] * base;
           base *= ScoreStore.this.base;
       }
       return v;
   }
   
   /**
    * 保存一个整数数组到指定的行
    */
   public final void saveScore(String recordName, int id, int[] elements){
       store=openStore(recordName);

       if (store!=null){
           try{
              byte[]buffer=new byte[elements.length*this.recordSize];
              
              for(int i=0;i<elements.length;i++){
                  byte[]  conversion=valueToByte(elements[i]);
                  // 变换的结果缓冲到global缓冲上
                  for (int j = 0; j < conversion.length; j++)
                      buffer[i * recordSize + j] = conversion[j];
                  
              }
              // 保存成一行, 如果已经存在同一行, 则用新的记录替换
              if(store.getNumRecords()>=id)
                  store.setRecord(id, buffer, 0, buffer.length);
             else{
                 store.addRecord(buffer, 0, buffer.length);
             }
           }  catch (Exception e)
           {
               e.printStackTrace();
           }
       }
   }
   
   public final void saveAll(String recordName,Vector elements){
       store=openStore(recordName);
       if (store!=null){
           for (int i = 0; i<elements.size(); i++) {
               // Element i of the vector goes to record i+1, so the first element becomes record
               // 1.
               saveScore(recordName,i+1, (int[])elements.elementAt(i));
           }
       }

   }
   
   /**
    * 读取指定行的记录
    */
   public final int[] loadScore(String recordName, int rowIndex,int valueCount){
       store=openStore(recordName);
       // Decodes the first two values of the record, at byte offsets 0 and 5; slots not filled
       // before an exception stay 0.
       int[] result = new int[2];
       try{
           if (store!=null){
               for (int i = 0; i < result.length; i++){
                   byte[]  cb= store.getRecord(rowIndex);
                   result[i] = decodeValue(cb, i * this.recordSize);
               }
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return result;
   }
   
   
   public final int[][] loadAll(String recordName, int valueCount){
       int[][] result=null;
       store=openStore(recordName);
       if (store!=null){
           try {
               int numRecords=store.getNumRecords();
               System.out.println("rs的大小是:"+numRecords);
               // Builds one two-value row per record by reading ids 1..n, so ids are taken to be
               // consecutive from 1; the result stays null if the store can't be opened.
               result=new int[numRecords][2];
	        	   for(int i=0;i<result.length;i++)
		               for (int j = 0; j < result[i].length; j++)
		               {
		                   byte[]  cb= store.getRecord(i+1);
		                   result[i][j] = decodeValue(cb, j * this.recordSize);
		               }

           } catch (Exception e) {
               e.printStackTrace();
           }
       }
       return result;
   }
   

   
   /**
    * 把数字变换成一系列的字节
    * 字节数组的长度是recordSize
    * 每个元素的值在[0,base)之间
    */
   private byte[] valueToByte(int value){
     byte[] result =new  byte[recordSize];
      
       //先存最低的位 之后高位在后
       for (int i = 0; i <recordSize ; i++)
       {
           // Example: 300 gives 300 % 128 = 44, then 2 % 128 = 2, then zeros, so the bytes are
           // 44,2,0,0,0.
           result[i] = (byte)(value % base);
           value = value / base;
       }
       
       return result;
   }

}
