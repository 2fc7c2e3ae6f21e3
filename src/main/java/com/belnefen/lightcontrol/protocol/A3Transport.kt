/*
 * Splits a payload into headered packets and reassembles packets into messages. The first packet's
 * header carries flags, sequence, segment index, total size, length and command. Later packets
 * drop the total size and the command. With version 1, the length field takes two bytes instead of
 * one. Decoder keeps the partial message between calls and discards it on any mismatch.
 */
package com.belnefen.lightcontrol.protocol

object A3Transport{
  data class Message(val command:Int,val payload:ByteArray)
  fun encode(payload:ByteArray,sequence:Int,version:Int,budget:Int,command:Int=0x0b):List<ByteArray>{
    require(version in 0..1&&sequence in 0..0xff&&payload.size<=8192)
    /**
     * The budget is capped at 255 bytes for version 0 and at 512 for version 1.
     */
    val first=8+version;val next=5+version;val limit=budget.coerceAtMost(if(version==0)255 else 512);require(limit>first)
    val split=payload.size>limit-first;var offset=0;var part=0;val packets=mutableListOf<ByteArray>()
    do{
      val isFirst=part==0
      // With version 0, budget 20 and 30 bytes, the packets carry 12, 15 and 3 bytes.
      val data=(payload.size-offset).coerceAtMost(limit-if(isFirst)first else next)
      val last=offset+data==payload.size
      val flags=(if(split)0x40 else 0)or version
      // Segment index with the end-of-message bit in the top bit
      val index=part or if(last)0x8000 else 0
      val header=mutableListOf(flags,sequence,index shr 8,index and 255)
      if(isFirst){header+=listOf(payload.size shr 8,payload.size and 255)}
      // The first packet's length also counts the command byte.
      val length=data+if(isFirst)1 else 0
      if(version==1)header+=length shr 8
      header+=length and 255
      if(isFirst)header+=command
      packets+=(header.map{it.toByte()}.toByteArray()+payload.copyOfRange(offset,offset+data))
      offset+=data
      part++
    }while(offset<payload.size)
    return packets
  }
  class Decoder{
    private var sequence=-1;private var version=-1;private var part=0;private var total=0;private var command=0;private var data=ByteArray(0)
    fun reset(){sequence=-1;version=-1;part=0;total=0;data=ByteArray(0)}
    fun accept(packet:ByteArray):Message?{
      // Payload type 2 is ignored without a reset. An unfragmented packet is rejected unless it is
      // both the first and the last.
      val p=packet.map{it.toInt()and 255};if(p.size<5||(p[0]and 3)>1||(p[0]and 32)!=0)return invalid();val payloadType=(p[0]and 12)shr 2;if(payloadType==2)return null;val v=p[0]and 3;val index=(p[2]and 127)*256+p[3];val last=(p[2]and 128)!=0;val fragmented=(p[0]and 64)!=0;val start=index==0;val header=if(start)8+v else 5+v;if(p.size<header||(!fragmented&&!(start&&last)))return invalid();val lengthOffset=if(start)6 else 4;val declared=if(v==1)p[lengthOffset]*256+p[lengthOffset+1]else p[lengthOffset];val length=declared-if(start)1 else 0
      // A first packet starts a new message; a later one must match its sequence, version and the
      // next expected index.
      if(length<0||header+length!=p.size)return invalid();if(start){reset();total=p[4]*256+p[5];if(total>8192||length>total)return invalid();version=v;sequence=p[1];command=p[header-1]}else if(sequence!=p[1]||version!=v||index!=part||!fragmented)return invalid()
      // The message is returned only when the final packet brings the data to exactly the declared
      // total.
      data+=packet.copyOfRange(header,packet.size);part=index+1;if(data.size>total)return invalid();if(!last)return null;if(data.size!=total)return invalid();return Message(command,data).also{reset()}
    }
    private fun invalid(): Message?{reset();return null}
  }
}
