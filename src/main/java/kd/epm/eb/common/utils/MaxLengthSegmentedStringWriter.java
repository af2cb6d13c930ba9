/*
 * A Writer that collects text into a Jackson TextBuffer and stops taking input once the text
 * passes a maximum length. Every write and append first checks the current size and silently drops
 * the input when the limit is already exceeded. Errors from the buffer are logged rather than
 * thrown, and close and flush do nothing. getAndClear reads the collected text and releases the
 * buffers.
 */
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.core.util.BufferRecycler;
import com.fasterxml.jackson.core.util.TextBuffer;

import java.io.Writer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MaxLengthSegmentedStringWriter extends Writer {
	
	public static final Log log = LogFactory.getLog(MaxLengthSegmentedStringWriter.class);	
    
    private final TextBuffer _buffer;
    
    /**
     * The only constructor always replaces this initial value.
     */
    private int _maxLenth = 20000;
    
    public MaxLengthSegmentedStringWriter(BufferRecycler br, int maxLength) {
	    	_buffer = new TextBuffer(br);
	    	_maxLenth = maxLength;
    }
    
    public Writer append(char c) {
    	if(checkLength()) return this;
    	write(c);
        return this;
    }
    
    public Writer append(CharSequence csq) {
    	if(checkLength()) return this;
    	String str = csq.toString();
    	try{
    		_buffer.append(str, 0, str.length());
    	}catch(Throwable e){
    		log.error(CommonServiceHelper.getStackTraceStr(e));
    	}
        return this;
    }
    
    public Writer append(CharSequence csq, int start, int end)  {
    	if(checkLength()) return this;
    	// Out-of-range start or end throws from subSequence before the try block, so that error
    	// reaches the caller.
    	String str = csq.subSequence(start, end).toString();
    	try{
    		_buffer.append(str, 0, str.length());
    	}catch(Throwable e){
    		log.error(CommonServiceHelper.getStackTraceStr(e));
    	}
        return this;
    }
    
    public void close() {
        // NOP
    	
    }
    
    public void flush() {
        // NOP
    }
    
    public void write(char[] cbuf) {
    	if(checkLength()) return;
    	try{
    		_buffer.append(cbuf, 0, cbuf.length);
    	}catch(Throwable e){
    		log.error(CommonServiceHelper.getStackTraceStr(e));
    	}
    }
    
    public void write(char[] cbuf, int off, int len) {
    	if(checkLength()) return;
    	try{
    		_buffer.append(cbuf, off, len);
    	}catch(Throwable e){
    		log.error(CommonServiceHelper.getStackTraceStr(e));
    	}
    }
    
    public void write(int c) {
    	if(checkLength()) return;
    	try{
    		_buffer.append((char) c);
    	}catch(Throwable e){
    		log.error(CommonServiceHelper.getStackTraceStr(e));
    	}
    }    
    
    public void write(String str) {
    	if(checkLength()) return;
    	try{
    		_buffer.append(str, 0, str.length());
    	}catch(Throwable e){
    		log.error(CommonServiceHelper.getStackTraceStr(e));
    	}
    }   
    
    public void write(String str, int off, int len) {
    	if(checkLength()) return;
    	try{
    		_buffer.append(str, off, len);
    	}catch(Throwable e){
    		log.error(CommonServiceHelper.getStackTraceStr(e));
    	}
    }    
    
    /**
     * Checks the size before a write, so one write can cross the limit. With a max of 10 and a
     * size of 10, a 5-char write is kept (15), and every later write is dropped.
     */
    private boolean checkLength(){
    	return _buffer.size() > _maxLenth;
    }
    
    /**
     * Returns the collected text and then releases the buffers back to the BufferRecycler. Returns
     * null if either step throws.
     */
    public String getAndClear(){
    	try{
    		String result = _buffer.contentsAsString();
    		_buffer.releaseBuffers();
    		return result;
    	}catch(Throwable e){
    		log.error(CommonServiceHelper.getStackTraceStr(e));
    	}
		return null;
    }
}
