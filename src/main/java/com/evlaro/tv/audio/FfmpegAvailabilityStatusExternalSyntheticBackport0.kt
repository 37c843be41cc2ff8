package com.evlaro.tv.audio
