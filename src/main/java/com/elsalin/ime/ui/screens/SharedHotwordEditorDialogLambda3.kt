package com.elsalin.ime.ui.screens
