/*
 * Holds JavaScript that hands a page's video playback to the app's native player while the page
 * keeps believing its own video element is playing. Once evaluated in an allowed top frame, it
 * intercepts play on videos carrying a validated same-origin media lease. It sends a JSON 'start'
 * command through window.EvlaroNative.postMessage, then makes the element and its ancestors
 * transparent so the native surface shows through. Finally it replaces the element's playback
 * properties with values fed back by the app. Native code drives the page through globals the
 * script defines, and commands such as 'stop', 'seek' and 'bounds' flow back by message.
 */
package com.evlaro.tv.web

/**
 * The script returns without installing anything unless it runs in the top window and
 * window.EvlaroNative already exists. The host must also be one of three allowed names, over HTTPS
 * on the default port or plain HTTP on port 80 for one of them, and a global flag makes repeated
 * evaluation a no-op. Only one video is handed off at a time, and starting another stops the
 * first. The media URL is rebuilt with just lease and resource=root, and leases over 512
 * characters or any other resource value are rejected.
 */
object EvlaroBridgeScript {
    /**
     * Native code reports back through window.__evlaroNativeState(id, d), with pos, dur and buf in
     * milliseconds plus ready, paused and ended. Calls with a stale id are ignored, and d.failed
     * restores the page player at the last position. State changes become synthetic media events,
     * while the real element's trusted events are swallowed. Every 200 ms the script refreshes
     * bounds, or starts any already-playing video. Bounds go out as viewport fractions only when
     * they change: a 960-wide video at left 192 in a 1920 viewport gives x 0.1 and w 0.5.
     * window.__evlaroNativeBack returns 'handled', 'exit' on the home screen, or 'history'.
     */
    val SCRIPT = """
(function(){
 'use strict';
 if(window!==window.top || !window.EvlaroNative || window.__evlaroNativeBridgeInstalled) return;
 if(!/^(tvportal\.example|www\.tvportal\.example|ip\.tvportal\.example)$/.test(location.hostname)) return;
 if(!(location.protocol==='https:'&&(!location.port||location.port==='443')||location.protocol==='http:'&&location.hostname==='ip.tvportal.example'&&(!location.port||location.port==='80')))return;
 window.__evlaroNativeBridgeInstalled=true;
 var proto=HTMLMediaElement.prototype, oldPlay=proto.play, oldPause=proto.pause, a=null, counter=0;
 var fs=null, fsDescriptor=Object.getOwnPropertyDescriptor(document,'fullscreenElement');
 var oldRequest=Element.prototype.requestFullscreen, oldExit=document.exitFullscreen;
 var oldWebkitRequest=Element.prototype.webkitRequestFullscreen,oldWebkitExit=document.webkitExitFullscreen;
 // The native Activity rotates the WebView and the video together. Do not let the
 // site rotate only its HTML controls via the CSS orientation fallback.
 try{var so=screen.orientation;if(so&&typeof so.lock==='function'){var oldLock=so.lock;Object.defineProperty(so,'lock',{configurable:true,value:function(mode){if(a&&fs&&String(mode).indexOf('landscape')===0)return Promise.resolve();return oldLock.apply(this,arguments);}});}}catch(_){}
 function clearFakeRotation(){if(a&&fs&&document.body)document.body.classList.remove('plx-lock-failed');}
 function event(v,name){try{v.dispatchEvent(new Event(name));}catch(_){}}
 function send(cmd,extra){if(!a)return;var o={cmd:cmd,id:a.id};if(extra)for(var k in extra)o[k]=extra[k];try{window.EvlaroNative.postMessage(JSON.stringify(o));}catch(_){}}
 function vod(v){try{if(!v||v.tagName!=='VIDEO'||!v.__plxExternalVod)return null;var u=new URL(v.__plxExternalVod,location.href),l=u.searchParams.get('lease');if(u.origin!==location.origin||!/^\/api\/media(?:\.php)?\/?$/.test(u.pathname)||!l||l.length>512||(u.searchParams.get('resource')||'root')!=='root')return null;return u.origin+u.pathname+'?lease='+encodeURIComponent(l)+'&resource=root';}catch(_){return null;}}
 var style=document.createElement('style');style.textContent='.plx-external-btn,#hbo-btn-voice,button[aria-label="Reproductor externo"],button[title="Elegir reproductor externo"]{display:none!important}.plx-native-hole{background:transparent!important;background-image:none!important;box-shadow:none!important}video.plx-native-video{opacity:0!important;background:transparent!important}.plx-native-notice{position:fixed;z-index:2147483647;bottom:18%;left:50%;transform:translateX(-50%);padding:10px 18px;color:white;background:rgba(16,16,20,.92);border:1px solid #555;border-radius:10px;font:600 14px system-ui,sans-serif;pointer-events:none}';(document.head||document.documentElement).appendChild(style);
 function hole(){if(!a)return;var n=a.v;while(n&&n.nodeType===1){if(!n.classList.contains('plx-native-hole')){n.classList.add('plx-native-hole');a.holes.push(n);}n=n.parentElement;}a.v.classList.add('plx-native-video');}
 function range(end){return {length:end>0?1:0,start:function(i){if(i!==0||end<=0)throw new DOMException('Index','IndexSizeError');return 0;},end:function(i){if(i!==0||end<=0)throw new DOMException('Index','IndexSizeError');return end;}};}
 function prop(k,get,set){var v=a.v;try{var old=Object.getOwnPropertyDescriptor(v,k);Object.defineProperty(v,k,{configurable:true,get:get,set:set});a.props.push([k,old]);}catch(_){}}
 function fullscreen(el){fs=el;try{if(el)Object.defineProperty(document,'fullscreenElement',{configurable:true,get:function(){return fs;}});else if(fsDescriptor)Object.defineProperty(document,'fullscreenElement',fsDescriptor);else delete document.fullscreenElement;}catch(_){}send('fullscreen',{enabled:!!el});clearFakeRotation();event(document,'fullscreenchange');if(a){a.rect='';bounds();}}
 Element.prototype.requestFullscreen=function(){if(a){fullscreen(this);return Promise.resolve();}if(oldRequest)return oldRequest.apply(this,arguments);if(oldWebkitRequest){oldWebkitRequest.apply(this,arguments);return Promise.resolve();}return Promise.reject(new Error('Fullscreen unavailable'));};
 document.exitFullscreen=function(){if(fs){fullscreen(null);return Promise.resolve();}if(oldExit)return oldExit.apply(this,arguments);if(oldWebkitExit){oldWebkitExit.apply(this,arguments);return Promise.resolve();}return Promise.reject(new Error('Fullscreen unavailable'));};
 if(oldWebkitRequest)Element.prototype.webkitRequestFullscreen=function(){if(a){fullscreen(this);return;}return oldWebkitRequest.apply(this,arguments);};
 if(oldWebkitExit)document.webkitExitFullscreen=function(){if(fs){fullscreen(null);return;}return oldWebkitExit.apply(this,arguments);};
 function clearNotice(){var n=document.getElementById('plx-native-notice');if(n)n.remove();}
 function notice(text){clearNotice();var n=document.createElement('div');n.id='plx-native-notice';n.className='plx-native-notice';n.setAttribute('role','status');n.textContent=text;document.body.appendChild(n);setTimeout(function(){if(n.isConnected)n.remove();},2600);}
 function cleanup(fallback){if(!a)return;clearNotice();var x=a;if(fs)fullscreen(null);send('stop');a=null;for(var i=0;i<x.props.length;i++){var p=x.props[i];try{if(p[1])Object.defineProperty(x.v,p[0],p[1]);else delete x.v[p[0]];}catch(_){}}for(var j=0;j<x.holes.length;j++)x.holes[j].classList.remove('plx-native-hole');x.v.classList.remove('plx-native-video');x.v.__plxUserPause=x.oldUserPause;
  if(fallback&&vod(x.v)===x.url&&x.v.isConnected){x.v.__evlaroNativeBypass=x.url;try{if(x.hls&&x.hls.startLoad)x.hls.startLoad();if(x.st.pos>0)x.v.currentTime=x.st.pos/1000;}catch(_){}try{var r=oldPlay.call(x.v);if(r&&r.catch)r.catch(function(){event(x.v,'error');});}catch(_){event(x.v,'error');}}
 }
 function start(v){var url=vod(v);if(!url||v.__evlaroNativeBypass===url)return false;if(a){if(a.v===v&&a.url===url){var was=a.st.paused;a.st.paused=false;send('play');if(was){event(v,'play');if(a.st.ready>=3)event(v,'playing');}return true;}cleanup(false);}
  var r=v.getBoundingClientRect();if(r.width<2||r.height<2)return false;
  var startPos=Math.max(0,Math.floor((v.currentTime||0)*1000)),vol=v.volume,muted=v.muted, hls=v.__evlaroHls;
  a={v:v,url:url,id:String(Date.now())+'-'+(++counter),props:[],holes:[],oldUserPause:v.__plxUserPause,hls:hls,rect:'',st:{pos:startPos,dur:0,buf:0,paused:false,ready:0,ended:false,seeking:false,width:0,height:0,volume:vol,muted:muted}};
  try{oldPause.call(v);if(hls&&hls.stopLoad)hls.stopLoad();}catch(_){}
  var x=a,s=x.st;v.__plxUserPause=true;hole();
  prop('paused',function(){return s.paused;});prop('ended',function(){return s.ended;});prop('readyState',function(){return s.ready;});prop('seeking',function(){return s.seeking;});prop('error',function(){return null;});
  prop('duration',function(){return s.dur>0?s.dur/1000:NaN;});prop('currentTime',function(){return s.pos/1000;},function(t){t=Number(t);if(isFinite(t)){s.pos=Math.max(0,t*1000);s.seeking=true;send('seek',{positionMs:s.pos});event(v,'timeupdate');}});
  prop('buffered',function(){return range(s.buf/1000);});prop('seekable',function(){return range(s.dur/1000);});prop('videoWidth',function(){return s.width;});prop('videoHeight',function(){return s.height;});
  prop('volume',function(){return s.volume;},function(n){s.volume=Math.max(0,Math.min(1,Number(n)||0));send('volume',{volume:s.muted?0:s.volume});event(v,'volumechange');});prop('muted',function(){return s.muted;},function(n){s.muted=!!n;send('volume',{volume:s.muted?0:s.volume});event(v,'volumechange');});
  var title=document.querySelector('#hbo-title-text,.plx-fs-top h2,.player-head h2');send('start',{mediaUrl:url,title:String(title&&title.textContent||document.title||'EVLARO').slice(0,140),mimeTypeHint:hls?'application/x-mpegURL':'',positionMs:startPos,volume:muted?0:vol});bounds();return true;
 }
 proto.play=function(){if(start(this))return Promise.resolve();return oldPlay.apply(this,arguments);};
 proto.pause=function(){if(a&&a.v===this){if(!a.st.paused){a.st.paused=true;send('pause');event(this,'pause');}return;}return oldPause.apply(this,arguments);};
 var swallowed=['play','playing','pause','waiting','stalled','timeupdate','durationchange','loadedmetadata','loadeddata','canplay','canplaythrough','progress','seeking','seeked','ended','error','volumechange','emptied'];
 swallowed.forEach(function(n){document.addEventListener(n,function(e){if(a&&e.target===a.v&&e.isTrusted){if(n==='play'||n==='playing')try{oldPause.call(a.v);}catch(_){}e.stopImmediatePropagation();}else if(n==='play'&&e.isTrusted)start(e.target);},true);});
 function bounds(){if(!a)return;var v=a.v;if(!v.isConnected||vod(v)!==a.url){cleanup(false);return;}var r=v.getBoundingClientRect(),w=window.innerWidth,h=window.innerHeight;if(!w||!h)return;var msg={viewportWidth:w,viewportHeight:h,x:r.left/w,y:r.top/h,w:r.width/w,h:r.height/h,visible:r.width>1&&r.height>1&&r.bottom>0&&r.right>0&&r.left<w&&r.top<h};var key=JSON.stringify(msg);if(key!==a.rect){a.rect=key;send('bounds',msg);}}
 setInterval(function(){if(a){clearFakeRotation();hole();bounds();}else{var list=document.querySelectorAll('video');for(var i=0;i<list.length;i++)if(!list[i].paused&&start(list[i]))break;}},200);
 window.__evlaroNativeRefreshBounds=function(){if(a){clearFakeRotation();a.rect='';bounds();}};
 window.addEventListener('resize',window.__evlaroNativeRefreshBounds);window.addEventListener('scroll',bounds,true);
 window.__evlaroNativeState=function(id,d){if(!a||a.id!==id)return;if(d.failed){cleanup(true);return;}if(d.notice){notice(d.notice);return;}var s=a.st,v=a.v,oldReady=s.ready,oldPaused=s.paused,oldEnded=s.ended,oldDur=s.dur,oldSeeking=s.seeking; s.pos=d.pos;s.dur=d.dur;s.buf=d.buf;s.paused=d.paused;s.ready=d.ready;s.ended=d.ended;s.width=d.width;s.height=d.height;s.seeking=d.seeking;
  if(oldDur!==s.dur)event(v,'durationchange');if(oldReady<1&&s.ready>=1){event(v,'loadedmetadata');event(v,'loadeddata');}if(oldReady!==s.ready){event(v,s.ready>=3?'canplay':'waiting');if(s.ready>=3&&!s.paused)event(v,'playing');}if(oldPaused!==s.paused){event(v,s.paused?'pause':'play');if(!s.paused&&s.ready>=3)event(v,'playing');}if(oldSeeking&&!s.seeking)event(v,'seeked');event(v,'timeupdate');event(v,'progress');if(s.ended&&!oldEnded)event(v,'ended');};
 function trackButton(e){if(!a)return;var t=e.target&&e.target.closest&&e.target.closest('button');if(!t)return;if(t.matches('[aria-label="Audio y subtítulos"],[title="Audio y subtítulos"],#hbo-btn-tracks,#hbo-btn-subs')){e.preventDefault();e.stopImmediatePropagation();send('tracks');}}
 document.addEventListener('click',trackButton,true);
 // Add a track button only to the site's older HBO overlay, if it has none.
 setInterval(function(){if(!a)return;var g=document.querySelector('#evlaro-hbo-overlay .hbo-right-group');if(g&&!g.querySelector('#plx-native-tracks')&&!g.querySelector('[aria-label="Audio y subtítulos"]')){var b=document.createElement('button');b.type='button';b.id='plx-native-tracks';b.className='hbo-icon-btn';b.setAttribute('aria-label','Audio y subtítulos');b.textContent='CC';b.onclick=function(){send('tracks');};g.insertBefore(b,g.querySelector('#hbo-btn-fs')||null);}},450);
 function visible(el){return !!(el&&el.getClientRects&&el.getClientRects().length&&getComputedStyle(el).visibility!=='hidden'&&getComputedStyle(el).display!=='none');}
 function home(){if(!visible(document.querySelector('.tv-rail.home-three'))||document.body.classList.contains('evlaro-vod-fullscreen'))return false;var l=document.querySelectorAll('[role="dialog"],[role="alertdialog"],.player-overlay,.tv-all,.details-overlay,#evlaro-hbo-overlay,.evlaro-tv.tv-clean');for(var i=0;i<l.length;i++)if(visible(l[i]))return false;return true;}
 window.__evlaroNativeBack=function(){
  try{if(window.__plxGrabCancel&&window.__plxGrabCancel())return 'handled';}catch(_){}
  if(fs){fullscreen(null);return 'handled';}
  var exit=document.getElementById('evlaro-exit-modal');if(exit&&exit.classList.contains('open')){var no=document.getElementById('plx-exit-no');if(no)no.click();return 'handled';}
  if(home()){cleanup(false);return 'exit';}
  var b=document.querySelector('#hbo-btn-back,.tv-exit-fullscreen,.player-overlay [data-back]');if(visible(b)){cleanup(false);b.click();return 'handled';}
  var buttons=document.querySelectorAll('button[data-back],.tv-browser .glass-button');for(var i=buttons.length-1;i>=0;i--){var t=buttons[i];if(visible(t)&&(t.hasAttribute('data-back')||/^atrás$/i.test((t.textContent||'').trim()))){t.click();return 'handled';}}
  return 'history';
 };
 window.addEventListener('pagehide',function(){cleanup(false);});
})();
    """.trimIndent()
}
