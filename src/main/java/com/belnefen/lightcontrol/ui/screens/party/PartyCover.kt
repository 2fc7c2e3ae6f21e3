/*
 * Loads and shows a party room cover image, and lets the user pick, crop and save a new one.
 * PartyCover turns an asset string (base64 data URI, HTTPS or slash-prefixed URL, or file URI)
 * into a downsampled bitmap off the main thread, and falls back to a bundled drawable on any
 * failure. PartyCoverEditor previews the current cover and imports a picked document through
 * HomeBackgroundStore into a draft placement. It then shows ImageCropSheet for that draft and, on
 * save, renders a 512-pixel square JPEG, encodes it as a data URI and reports it through
 * onChanged.
 */
package com.belnefen.lightcontrol.ui.screens.party

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.R
import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.ui.components.ImageCropSheet
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundStore
import com.belnefen.lightcontrol.ui.screens.home.homeBackgroundBitmap
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The bitmap starts as null, so the bundled cover shows until a load succeeds.
 */
@Composable
fun PartyCover(asset:String,modifier:Modifier=Modifier){
 val context=LocalContext.current
 // produceState is keyed on asset, so a new string restarts the load; runCatching with getOrNull
 // turns any exception (bad base64, size check, HTTP status, missing file) into null.
 val bitmap by produceState<Bitmap?>(null,asset){value=withContext(Dispatchers.IO){runCatching{
  val bytes=when{
   // Everything after the first comma is decoded as the base64 payload, and a result over 3 MiB
   // fails the require.
   asset.startsWith("data:image/")->Base64.decode(asset.substringAfter(','),0).also{require(it.size<=3*1024*1024)}
   // Paths starting with a slash get a fixed HTTPS base before ApiConfig.url. Redirects are not
   // followed, so only a status of 200 passes, and the byte count is checked against the 3 MiB cap
   // before each chunk is written.
   asset.startsWith("https://") || asset.startsWith("/")->{val url=URL(if(asset.startsWith("/")) ApiConfig.url("https://api.party.example$asset") else asset);val connection=url.openConnection() as HttpURLConnection;try{connection.connectTimeout=8000;connection.readTimeout=10000;connection.instanceFollowRedirects=false;require(connection.responseCode==HttpURLConnection.HTTP_OK);connection.inputStream.use{s->val out=ByteArrayOutputStream();val b=ByteArray(8192);var n=s.read(b);while(n>=0){require(out.size()+n<=3*1024*1024);out.write(b,0,n);n=s.read(b)};out.toByteArray()}}finally{connection.disconnect()}}
   // Any other prefix yields null, which ends the block early with no bitmap.
   asset.startsWith("file://")->context.contentResolver.openInputStream(Uri.parse(asset))!!.use{it.readBytes()}
   else->null
  }?:return@runCatching null
  // The first decode only reads the dimensions. sample doubles until the longest side fits 1024:
  // 4000x3000 gives 2000 at sample 2, then 1000 at sample 4.
  val options=BitmapFactory.Options().apply{inJustDecodeBounds=true};BitmapFactory.decodeByteArray(bytes,0,bytes.size,options);var sample=1;while(max(options.outWidth,options.outHeight)/sample>1024)sample*=2
  BitmapFactory.decodeByteArray(bytes,0,bytes.size,BitmapFactory.Options().apply{inSampleSize=sample})
 }.getOrNull()}}
 val clipped=modifier.clip(RoundedCornerShape(18.dp))
 bitmap?.let{Image(it.asImageBitmap(),null,clipped,contentScale=ContentScale.Crop)}?:Image(painterResource(R.drawable.party_cover_luna),null,clipped,contentScale=ContentScale.Crop)
}

@Composable
fun PartyCoverEditor(asset:String,onChanged:(String,String?)->Unit){
 // selected holds a picked URI until the import effect consumes it, draft is the placement being
 // cropped, and busy disables picking during an import.
 val context=LocalContext.current;var selected by remember{mutableStateOf<Uri?>(null)};var draft by remember{mutableStateOf<HomeBackgroundAsset?>(null)};var error by remember{mutableStateOf("")};var busy by remember{mutableStateOf(false)}
 val picker=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){selected=it}
 // Resetting selected to null in finally lets the same URI be picked and imported again.
 LaunchedEffect(selected){selected?.let{busy=true;try{draft=withContext(Dispatchers.IO){HomeBackgroundStore(context).import(it)};error=""}catch(e:Exception){error=e.message?:"图片读取失败"}finally{busy=false;selected=null}}}
 // The default button reports a fixed asset name with null as the second argument, while a saved
 // crop passes the data URI twice.
 Row(horizontalArrangement=Arrangement.spacedBy(16.dp),verticalAlignment=Alignment.Top){PartyCover(asset,Modifier.size(76.dp));Column(verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){TextButton({picker.launch(arrayOf("image/*"))},enabled=!busy){Text("选择房间头像")};TextButton({onChanged("party-cover-luna.png",null)}){Text("使用默认头像")}}}
 if(error.isNotBlank())Text(error,color=MaterialTheme.colorScheme.error)
 homeBackgroundBitmap(draft)?.let{bitmap->draft?.let{d->ImageCropSheet("裁切房间头像",bitmap,d,onPlacementChange={draft=it},onCancel={draft=null},onSave={runCatching{
  val source=draft!!
  val original=context.contentResolver.openInputStream(Uri.parse(source.uri)).use{stream->BitmapFactory.decodeStream(stream)}?:kotlin.error("图片无法读取")
  // scale is the cover-fit ratio (the larger of the two) times zoom: a 1024x512 image at zoom 1
  // gets scale 1 and a draw size of 1024x512.
  val output=512f;val scale=max(output/original.width.toFloat(),output/original.height.toFloat())*source.zoom;val drawW=original.width*scale;val drawH=original.height*scale
  // x and y pan across the overflow. In that example left is -256+256x, so x=0 centres the image,
  // 1 gives 0 and -1 gives -512, and top stays 0.
  val left=(output-drawW)/2f+max(0f,(drawW-output)/2f)*source.x;val top=(output-drawH)/2f+max(0f,(drawH-output)/2f)*source.y
  // check fails the save if JPEG compression returns false, and both bitmaps are recycled only
  // after the bytes are written.
  val cropped=Bitmap.createBitmap(512,512,Bitmap.Config.ARGB_8888);Canvas(cropped).drawBitmap(original,null,RectF(left,top,left+drawW,top+drawH),Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG));val out=ByteArrayOutputStream();check(cropped.compress(Bitmap.CompressFormat.JPEG,85,out));original.recycle();cropped.recycle()
  // draft is cleared only here, so a failed save leaves it set and shows the error instead.
  val data="data:image/jpeg;base64,${Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP)}";onChanged(data,data);draft=null;error=""
 }.onFailure{error=it.message?:"头像处理失败"}})}}
}
