package com.belnefen.lightcontrol.ui.screens.sign
