/*
 * A timer slot is a 14-value list: enable flag, a date of year-2000, month and day (zeros when
 * repeating), hour, minute, a zero, repeat mask, five action values and an on/off flag. The
 * getters read fixed indices, `toggled` rewrites only the flag, and `create` validates inputs and
 * builds the whole list.
 */
package com.belnefen.lightcontrol.protocol

import java.time.LocalDateTime

data class A3TimerSlot(val fields:List<Int>){
  val enabled:Boolean get()=fields[0]==0xf0
  /**
   * Ignores the enable flag, so a disabled slot whose other values are all zero still counts as
   * empty.
   */
  val empty:Boolean get()=fields.drop(1).all{it==0}
  val hour:Int get()=fields[4]
  val minute:Int get()=fields[5]
  val repeatMask:Int get()=fields[7]
  val actionMode:Int get()=fields[8]
  val on:Boolean get()=fields[13]==0xf0
  fun toggled(value:Boolean)=copy(fields=fields.toMutableList().apply{this[0]=if(value)0xf0 else 0x0f})
  companion object{
    val Empty=A3TimerSlot(listOf(0x0f)+List(13){0})
    // Slot layout: flag, date (3), hour, minute, 0, repeat mask, action (5), on/off flag
    fun create(at:LocalDateTime,repeatMask:Int,on:Boolean,color:LightRgbColor?=null,mode:Int?=null,speed:Int=50,brightness:Int=30):A3TimerSlot{
      // Bit 0 of the repeat mask must stay clear, and the year must fit one byte once 2000 is
      // subtracted.
      require(at.year in 2000..2099&&repeatMask in 0..0xfe&&(repeatMask and 1)==0)
      require(speed in 1..100&&brightness in 0..100&&(mode==null||mode in 1..100||mode==0xff))
      val rgb=color?.clamped();val c=if(rgb!=null)listOf(rgb.red,rgb.green,rgb.blue)else listOf(0,0,0)
      // A mode wins over a color. For example, mode 5 gives 37, speed, 5, brightness, 0, while a
      // color alone gives 97, r, g, b, 0.
      val action=when{!on->listOf(0,0,0,0,0);mode!=null->listOf(37,speed,mode,brightness,0);color!=null->listOf(97)+c+0;else->listOf(0,0,0,0,0)}
      val date=if(repeatMask==0)listOf(at.year-2000,at.monthValue,at.dayOfMonth)else listOf(0,0,0)
      return A3TimerSlot(listOf(0xf0)+date+listOf(at.hour,at.minute,0,repeatMask)+action+listOf(if(!on)0x0f else 0xf0))
    }
  }
}
