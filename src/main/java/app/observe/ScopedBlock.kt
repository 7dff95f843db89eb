package app.observe
