// Promos that player.html plays in order, looping. Point them at your project's escryn-media bucket.
window.ESCRYN_CONFIG = {
  // Seconds that an image stays on screen.
  imageSeconds: 10,
  promos: [
    "https://your-project-ref.supabase.co/storage/v1/object/public/escryn-media/promo-1.mp4",
    "https://your-project-ref.supabase.co/storage/v1/object/public/escryn-media/promo-2.jpg"
  ]
};
